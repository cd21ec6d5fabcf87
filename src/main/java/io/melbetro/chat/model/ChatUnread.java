/*
 * Summarizes unread activity in one room: its id, title, unread count and a list of messages.
 */
package io.melbetro.chat.model;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChatUnread {
  private String roomId;
  private String title;
  private int unreadCount;
  private List<ChatMessage> messages;
}
