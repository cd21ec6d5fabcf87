/*
 * Carries one chat search hit: the message's conversation, event, sender, text and timestamp, plus
 * display data.
 */
package io.melbetro.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChatSearchResult {

  private String  conversationId;

  private String  eventId;

  private String  conversationTitle;

  private String  sender;

  private String  text;

  private long    timestamp;

  private String  avatarUrl;

  /**
   * Distinguishes direct chats from other conversations.
   */
  private boolean directChat;

}
