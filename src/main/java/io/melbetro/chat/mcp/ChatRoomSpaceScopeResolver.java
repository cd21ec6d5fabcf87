package io.melbetro.chat.mcp;

import io.melbetro.chat.model.Room;
import io.melbetro.chat.service.MatrixService;
import io.melbetro.mcp.server.plugin.SpaceScopeResolver;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Resolves the space of a chat room from the chat service's own data.
 */
@Service("chatRoomSpaceScopeResolver")
public class ChatRoomSpaceScopeResolver implements SpaceScopeResolver {

  public static final String NAME = "chat_room";

  private static final Log   LOG  = ExoLogger.getLogger(ChatRoomSpaceScopeResolver.class);

  @Autowired
  private MatrixService      matrixService;

  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Returns null when the id is blank, unknown or mismatched, or when the lookup fails.
   */
  @Override
  public Long spaceOf(String objectId) {
    // A blank id resolves to no space without querying the chat service.
    if (StringUtils.isBlank(objectId)) {
      return null;
    }
    try {
      Room room = matrixService.getById(objectId);
      // Guard that the room found actually designates the queried object, to
      // never return the space of another one
      if (room == null || !matrixService.extractRoomId(room.getRoomId()).equals(matrixService.extractRoomId(objectId))) {
        return null;
      }
      return room.getSpaceId();
    } catch (Exception e) {
      // A failure is logged at debug level only, and callers get the same null as for an unknown
      // room.
      LOG.debug("The space of the chat room {} could not be read", objectId, e);
      return null;
    }
  }

}
