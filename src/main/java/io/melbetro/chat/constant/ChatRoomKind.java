package io.melbetro.chat.constant;

/** The kind of a chat room. */
public enum ChatRoomKind {
  /**
   * SPACE and DIRECT are the two values ChatRoomMention.roomKind can take.
   */
  SPACE, DIRECT
}
