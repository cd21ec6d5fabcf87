package io.melbetro.chat.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An event of a Matrix room, as read from the Matrix server.
 */
@Data
@NoArgsConstructor
public class MatrixMessage {
  private String       eventId;
  private String       roomId;
  private String       type;
  private String       sender;
  private String       messageContent;
  private List<String> mentionedUsers;
  private long         timeStamp;
  /** The rel_type of the event's relation, such as m.replace for an edit. */
  private String       relatesToType;
  /** The event id this one replies to. */
  private String       inReplyTo;
}
