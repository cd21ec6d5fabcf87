package io.melbetro.chat.service;

import static io.melbetro.chat.service.MatrixAgentPusherService.SYNAPSE_TIMEOUT;

import io.melbetro.chat.constant.ChatRoomKind;
import io.melbetro.chat.model.ChatRoomMention;
import io.melbetro.chat.model.MatrixMessage;
import io.melbetro.chat.model.Room;
import io.melbetro.pwa.service.PwaNotificationService;
import io.melbetro.social.core.identity.service.AccountKindService;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Handles the pushes that the platform's push gateway receives from the Matrix server: a message
 * that mentions a digital worker is handed over on {@link #AGENT_MENTIONED_EVENT}, a person is
 * notified on their devices.
 */
@Service
public class ChatNotificationService {

  public static final String     AGENT_MENTIONED_EVENT = "matrix.agent.mentioned";

  private static final Log       LOG                   = ExoLogger.getLogger(ChatNotificationService.class);

  @Autowired
  private MatrixService          matrixService;

  @Autowired
  private IdentityManager        identityManager;

  @Autowired
  private ListenerService        listenerService;

  @Autowired
  private AccountKindService     accountKindService;

  @Autowired
  private PwaNotificationService pwaNotificationService;

  @Autowired
  private SpaceService           spaceService;

  /**
   * A push to the chat pusher of a digital worker: a message of a space room the worker is a
   * member of, that mentions it and that it did not send, is handed over. No failure escapes.
   */
  public void onAgentPushReceived(String eventId, String roomId, String login) {
    try {
      Room room = findRoom(roomId);
      // A direct message is not handed over
      if (room == null || room.getSpaceId() == null || !isSpaceMember(room, login)) {
        return;
      }
      MatrixMessage message = matrixService.getRoomEventOrThrow(eventId, roomId, SYNAPSE_TIMEOUT);
      Identity identity = identityManager.getOrCreateUserIdentity(login);
      String recipientMatrixId = matrixService.getUserFullMatrixID(MatrixService.getMatrixId(identity));
      // An edit repeats the mention of the message it replaces
      if (message.getMentionedUsers() == null || !message.getMentionedUsers().contains(recipientMatrixId)
          || StringUtils.equals(recipientMatrixId, message.getSender()) || "m.replace".equals(message.getRelatesToType())) {
        return;
      }
      // A sender without a platform account is handed over without a login
      String senderLogin = matrixService.findUserByMatrixIdOrThrow(message.getSender(), SYNAPSE_TIMEOUT);
      listenerService.broadcast(AGENT_MENTIONED_EVENT,
                                room,
                                new ChatRoomMention(ChatRoomKind.SPACE,
                                                    eventId,
                                                    roomId,
                                                    room.getSpaceId(),
                                                    login,
                                                    senderLogin,
                                                    message.getSender(),
                                                    message.getMessageContent(),
                                                    message.getMentionedUsers(),
                                                    message.getTimeStamp()));
    } catch (Exception e) {
      LOG.warn("The push of the event {} of the room {} to the digital worker {} is dropped", eventId, roomId, login, e);
    }
  }

  /**
   * A push to a person's device: a message of a room the person can read, that the person did
   * not send, is notified. No failure escapes.
   */
  public void onMatrixPushReceived(String eventId, String roomId, String login, String jwt) {
    try {
      Room room = findRoom(roomId);
      Identity identity = identityManager.getOrCreateUserIdentity(login);
      // A digital worker hears of its messages through its own chat pusher
      if (room == null || accountKindService.getDisplayedKind(identity) != null) {
        return;
      }
      if (room.getSpaceId() != null && !isSpaceMember(room, login)) {
        return;
      }
      MatrixMessage message = matrixService.getRoomEvent(eventId, roomId, null);
      String recipientMatrixId = matrixService.getUserFullMatrixID(MatrixService.getMatrixId(identity));
      if (message == null || StringUtils.equals(recipientMatrixId, message.getSender())) {
        return;
      }
      pwaNotificationService.sendNotification(login, message.getMessageContent());
    } catch (Exception e) {
      LOG.warn("The push of the event {} of the room {} to {} is dropped", eventId, roomId, login, e);
    }
  }

  /**
   * @return the enabled room of this id, null when the room found is another one
   */
  private Room findRoom(String roomId) {
    Room room = matrixService.getById(roomId);
    return room != null && matrixService.extractRoomId(room.getRoomId()).equals(matrixService.extractRoomId(roomId)) ? room
                                                                                                                       : null;
  }

  private boolean isSpaceMember(Room room, String login) {
    Space space = spaceService.getSpaceById(room.getSpaceId());
    return space != null && spaceService.isMember(space, login);
  }
}
