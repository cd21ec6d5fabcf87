package io.melbetro.chat.service.utils;

import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.utils.PropertyManager;

/**
 * Room ids are stored without this server's name. A room of version 12 has an id that is the hash
 * of its create event, with no server name at all, and is stored as it is.
 */
public class MatrixRoomIdUtils {

  private static final Pattern HASH_ROOM_ID = Pattern.compile("![A-Za-z0-9_-]{43}");

  private MatrixRoomIdUtils() {
  }

  /**
   * @return true for a room id of version 12: "!" and 43 url-safe base64 characters
   */
  public static boolean isHashRoomId(String roomId) {
    return roomId != null && HASH_ROOM_ID.matcher(roomId).matches();
  }

  /**
   * @return the id the Matrix server knows: a stored legacy id gets this server's name
   */
  public static String toFullRoomId(String roomId) {
    if (roomId == null || isHashRoomId(roomId) || roomId.contains(":")) {
      return roomId;
    }
    return roomId + ":" + serverName();
  }

  /**
   * @return the stored id: this server's name is removed, another server's is kept
   */
  public static String toStoredRoomId(String roomId) {
    return StringUtils.removeEnd(roomId, ":" + serverName());
  }

  private static String serverName() {
    return PropertyManager.getProperty("melbetro.matrix.server.name");
  }
}
