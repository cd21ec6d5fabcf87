/*
 * Holds one chat message: its sender, text and timestamp, with Lombok-generated accessors.
 */
package io.melbetro.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ChatMessage {
  private String sender;
  private String text;
  private long timestamp;
}
