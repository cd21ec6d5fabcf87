package io.melbetro.chat.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A chat room: its Matrix room id in its stored form, and the space it belongs to, null for a
 * direct message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Room {
  private String roomId;
  private Long   spaceId;
}
