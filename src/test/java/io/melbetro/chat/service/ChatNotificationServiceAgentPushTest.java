/*
 * Tests drive ChatNotificationService's onAgentPushReceived and onMatrixPushReceived against
 * Mockito mocks and check which collaborator calls happen and whether a mention reaches the
 * listener service. setUp stubs a shared world: room ids lose their server part, the recipient
 * "lea" has a Matrix ID in her profile, the sender "@max:matrix.example" resolves to login "max",
 * and the recipient is a member of space "12". Each test then stubs the room lookup and usually
 * the event fetch, makes one or more push calls, and verifies the outcome. Together the tests
 * expect room and space checks to run before any event fetch, then sender resolution, then at most
 * one broadcast of "matrix.agent.mentioned" per push.
 */
package io.melbetro.chat.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.ArgumentMatchers.nullable;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import io.melbetro.chat.constant.ChatRoomKind;
import io.melbetro.chat.model.ChatRoomMention;
import io.melbetro.chat.model.MatrixMessage;
import io.melbetro.chat.model.Room;
import io.melbetro.pwa.service.PwaNotificationService;
import io.melbetro.social.core.identity.service.AccountKindService;

import java.io.IOException;
import java.util.List;

import org.exoplatform.services.listener.ListenerService;
import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.identity.model.Profile;
import org.exoplatform.social.core.manager.IdentityManager;
import org.exoplatform.social.core.space.model.Space;
import org.exoplatform.social.core.space.spi.SpaceService;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;

/**
 * The agent-push-handling branch of {@link ChatNotificationService}: a push
 * addressed to a worker recipient hands the mention over on the
 * {@code matrix.agent.mentioned} listener event.
 */
@ExtendWith(MockitoExtension.class)
class ChatNotificationServiceAgentPushTest {

  /**
   * Login of the worker recipient; setUp gives this identity the Matrix ID below.
   */
  private static final String                 LOGIN            = "lea";

  private static final String                 LEA_MATRIX_ID    = "@lea:matrix.example";

  /**
   * Full room ID with its server part; the extractRoomId stub turns it into "!room", which the
   * room helper's ids are compared against.
   */
  private static final String                 ROOM_ID          = "!room:matrix.example";

  private static final String                 EVENT_ID         = "$mention";

  @Mock
  private MatrixService                       matrixService;

  @Mock
  private IdentityManager                     identityManager;

  @Mock
  private ListenerService                     listenerService;

  @Mock
  private AccountKindService                  accountKindService;

  @Mock
  private PwaNotificationService              pwaNotificationService;

  @Mock
  private SpaceService                        spaceService;

  /**
   * Mockito builds the service and injects the six mocks above into it, so every collaborator call
   * it makes can be stubbed or verified.
   */
  @InjectMocks
  private ChatNotificationService             chatNotificationService;

  @BeforeEach
  void setUp() throws Exception {
    // Every stub in setUp is lenient because each test uses only some of them, and
    // MockitoExtension's strict stubbing would otherwise fail a test on an unused stub.
    lenient().when(matrixService.extractRoomId(anyString()))
             .thenAnswer(invocation -> {
               String id = invocation.getArgument(0);
               // Only ids ending in ":matrix.example" are cut at the first colon, e.g.
               // "!room:matrix.example" has ':' at index 5 and becomes "!room"; "!r" has no such
               // suffix and is returned unchanged.
               return id.endsWith(":matrix.example") ? id.substring(0, id.indexOf(':')) : id;
             });
    Identity lea = new Identity(LOGIN);
    Profile profile = new Profile(lea);
    profile.setProperty("matrixId", LEA_MATRIX_ID);
    lea.setProfile(profile);
    // The profile's "matrixId" property is what lets the service recognise a message sent by the
    // recipient herself without a sender lookup, as ownMessageIsToldByMatrixIdWithoutLookup
    // checks.
    lenient().when(identityManager.getOrCreateUserIdentity(LOGIN)).thenReturn(lea);
    lenient().when(matrixService.getUserFullMatrixID(LEA_MATRIX_ID)).thenReturn(LEA_MATRIX_ID);
    // Resolves the usual sender to login "max"; tests that need a missing or failing lookup
    // re-stub this call.
    lenient().when(matrixService.findUserByMatrixIdOrThrow("@max:matrix.example",
                                                           MatrixAgentPusherService.SYNAPSE_TIMEOUT))
             .thenReturn("max");
    // the recipient is a member of the room's space unless a test says otherwise
    Space space = new Space();
    space.setId("12");
    // Any space id yields the same space, so a room's space id only matters for being null or not.
    lenient().when(spaceService.getSpaceById(anyLong())).thenReturn(space);
    lenient().when(spaceService.isMember(space, LOGIN)).thenReturn(true);
  }

  @Test
  void workerOutsideTheRoomsSpaceIsIgnoredBeforeAnySynapseCall() throws Exception { // NOSONAR
    // This stub overrides the setUp membership answer, so the recipient is not a member of space 7
    // or any other; the test expects the push to stop before the event is fetched.
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 12L));
    when(spaceService.isMember(any(Space.class), eq(LOGIN))).thenReturn(false);

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    verify(matrixService, never()).getRoomEventOrThrow(anyString(), anyString(), any());
    verifyNoInteractions(listenerService);
  }

  @Test
  void directMessageIsIgnoredBeforeAnySynapseCall() throws Exception { // NOSONAR
    // A null space id is what the test treats as a direct message; the expectation is that neither
    // event fetch nor an access token request happens.
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", null));

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    verify(matrixService, never()).getRoomEventOrThrow(anyString(), anyString(), any());
    verify(matrixService, never()).getRoomEvent(anyString(), anyString(), nullable(String.class));
    verify(matrixService, never()).getAccessToken(any());
    verifyNoInteractions(listenerService);
  }

  @Test
  void unknownOrUnreadableRoomIsIgnored() throws Exception { // NOSONAR
    // Two pushes in one test: the first finds no room, and after the re-stub the second lookup
    // throws; neither may escape or reach the listener.
    when(matrixService.getById(ROOM_ID)).thenReturn(null);
    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    when(matrixService.getById(ROOM_ID)).thenThrow(new IllegalStateException("non unique"));
    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    verify(matrixService, never()).getRoomEventOrThrow(anyString(), anyString(), any());
    verifyNoInteractions(listenerService);
  }

  @Test
  void roomFoundByPrefixOnlyIsIgnored() throws Exception { // NOSONAR
    // The lookup by "!r" returns a room whose id is "!room", which differs from the pushed id "!r"
    // after extraction, so the test expects the push to be dropped.
    when(matrixService.getById("!r")).thenReturn(room("!room", 7L));

    chatNotificationService.onAgentPushReceived(EVENT_ID, "!r", LOGIN);

    verify(matrixService, never()).getRoomEventOrThrow(anyString(), anyString(), any());
    verifyNoInteractions(listenerService);
  }

  @Test
  void mentionInASpaceRoomIsHandedOverOnce() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    // Sender max mentions Lea in a plain, unedited message, the case that should be handed over.
    when(matrixService.getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT))
                                                                                                        .thenReturn(message("@max:matrix.example",
                                                                                                                            List.of(LEA_MATRIX_ID),
                                                                                                                            null));

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    ArgumentCaptor<ChatRoomMention> mention = ArgumentCaptor.forClass(ChatRoomMention.class);
    verify(listenerService).broadcast(eq("matrix.agent.mentioned"), any(Room.class), mention.capture());
    // The expected mention carries the kind SPACE, the full room ID rather than the extracted one,
    // space id 7, the recipient login, sender login "max" from the setUp lookup, the sender Matrix
    // ID, and the message text, mention list and timestamp set by the message helper.
    assertEquals(new ChatRoomMention(ChatRoomKind.SPACE, EVENT_ID, ROOM_ID, 7L, LOGIN, "max", "@max:matrix.example",
                                     "@Lea what did we decide?", List.of(LEA_MATRIX_ID), 1700000000000L),
                 mention.getValue());
  }

  @Test
  void plainMessageRoomMentionOwnMessageAndEditHandNothingOver() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    // Consecutive answers: each of the four pushes below gets the next message, covering, in
    // order, a null mention list, a mention of someone else, a message from Lea herself and an
    // "m.replace" edit.
    when(matrixService.getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT))
                                                                                                        .thenReturn(message("@max:matrix.example",
                                                                                                                            null,
                                                                                                                            null), // no mentions
                                                                                                                   message("@max:matrix.example",
                                                                                                                           List.of("@max:matrix.example"),
                                                                                                                           null), // worker not mentioned
                                                                                                                   message("@lea:matrix.example",
                                                                                                                           List.of(LEA_MATRIX_ID),
                                                                                                                           null), // worker's own message
                                                                                                                   message("@max:matrix.example",
                                                                                                                           List.of(LEA_MATRIX_ID),
                                                                                                                           "m.replace")); // edit

    for (int i = 0; i < 4; i++) {
      chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);
    }

    // All four pushes fetch the event, so each rejection happens after the fetch, yet none is
    // broadcast.
    verify(matrixService, times(4)).getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT);
    verifyNoInteractions(listenerService);
  }

  @Test
  void replyMentioningTheWorkerIsHandedOver() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    MatrixMessage reply = message("@max:matrix.example", List.of(LEA_MATRIX_ID), null);
    // A reply with an in-reply-to target is still handed over, unlike an "m.replace" edit.
    reply.setInReplyTo("$question");
    when(matrixService.getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT)).thenReturn(reply);

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    verify(listenerService).broadcast(eq("matrix.agent.mentioned"), any(Room.class),
                                      any(ChatRoomMention.class));
  }

  @Test
  void failuresAreSwallowed() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    // The first fetch throws and the second returns a valid mention; together with the failing
    // broadcast below, both kinds of failure must be swallowed by onAgentPushReceived.
    when(matrixService.getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT))
                                                                                                        .thenThrow(new IOException("request timed out"))
                                                                                                        .thenReturn(message("@max:matrix.example",
                                                                                                                            List.of(LEA_MATRIX_ID),
                                                                                                                            null));
    doThrow(new IllegalStateException("listener failed")).when(listenerService).broadcast(anyString(), any(), any());

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN); // the event lookup fails
    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN); // the listener fails

    // Default times(1): only the second push reached the broadcast, so the failed fetch in the
    // first push handed nothing over.
    verify(listenerService).broadcast(eq("matrix.agent.mentioned"), any(Room.class),
                                      any(ChatRoomMention.class));
  }

  @Test
  void workerRecipientLeavesThePeoplesPathRightAfterTheRoomLookup() throws Exception { // NOSONAR
    // An "agent" displayed kind marks the recipient as a worker, and the test expects
    // onMatrixPushReceived to leave the path used for people: no event fetch, no access token, no
    // PWA notification, no listener call and no account kind computation.
    lenient().when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    lenient().when(accountKindService.getDisplayedKind(any(Identity.class))).thenReturn("agent");

    chatNotificationService.onMatrixPushReceived(EVENT_ID, ROOM_ID, LOGIN, "jwt");

    verify(matrixService, never()).getRoomEvent(anyString(), anyString(), nullable(String.class));
    verify(matrixService, never()).getAccessToken(any());
    verifyNoInteractions(pwaNotificationService, listenerService);
    verify(accountKindService, never()).computeAccountKind(anyString());
  }

  @Test
  void personRecipientKeepsThePeoplesPath() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    // identityManager is not stubbed for "max", so the Mockito default null identity is what the
    // displayed kind is asked for; a null kind keeps the recipient on the path used for people.
    lenient().when(accountKindService.getDisplayedKind((Identity) null)).thenReturn(null);
    when(spaceService.isMember(any(Space.class), eq("max"))).thenReturn(true);

    chatNotificationService.onMatrixPushReceived(EVENT_ID, ROOM_ID, "max", "jwt");

    // On the path used for people the event is fetched with getRoomEvent and a null third
    // argument, not with getRoomEventOrThrow.
    verify(matrixService).getRoomEvent(EVENT_ID, ROOM_ID, null);
  }

  /**
   * Builds a room with only its id and space id set; a null space id stands for a direct message
   * in these tests.
   */
  private Room room(String roomId, Long spaceId) {
    Room room = new Room();
    room.setRoomId(roomId);
    room.setSpaceId(spaceId);
    return room;
  }

  private MatrixMessage message(String sender, List<String> mentions, String relatesToType) {
    MatrixMessage message = new MatrixMessage();
    message.setEventId(EVENT_ID);
    message.setRoomId(ROOM_ID);
    message.setType("m.room.message");
    message.setSender(sender);
    message.setMessageContent("@Lea what did we decide?");
    message.setMentionedUsers(mentions);
    message.setTimeStamp(1700000000000L);
    message.setRelatesToType(relatesToType);
    return message;
  }

  @Test
  void senderWithoutPlatformAccountIsHandedOverWithoutLogin() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    when(matrixService.getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT))
                                                                                                        .thenReturn(message("@guest:matrix.example",
                                                                                                                            List.of(LEA_MATRIX_ID),
                                                                                                                            null));
    // A sender lookup that finds no platform account returns null; unlike a lookup that throws,
    // this still hands the mention over, with a null sender login and the raw Matrix ID.
    when(matrixService.findUserByMatrixIdOrThrow("@guest:matrix.example",
                                                 MatrixAgentPusherService.SYNAPSE_TIMEOUT)).thenReturn(null);

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    ArgumentCaptor<ChatRoomMention> mention = ArgumentCaptor.forClass(ChatRoomMention.class);
    verify(listenerService).broadcast(eq("matrix.agent.mentioned"), any(Room.class), mention.capture());
    assertEquals(null, mention.getValue().senderLogin());
    assertEquals("@guest:matrix.example", mention.getValue().senderMatrixId());
  }

  @Test
  void ownMessageIsToldByMatrixIdWithoutLookup() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    // The sender equals Lea's own Matrix ID from setUp.
    when(matrixService.getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT))
                                                                                                        .thenReturn(message(LEA_MATRIX_ID,
                                                                                                                            List.of(LEA_MATRIX_ID),
                                                                                                                            null));

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    // own Matrix ID, no mxid-to-login lookup — and no hand-over either
    verify(matrixService, never()).findUserByMatrixIdOrThrow(anyString(), any());
    verifyNoInteractions(listenerService);
  }

  @Test
  void unresolvableSenderHandsNothingOver() throws Exception { // NOSONAR
    when(matrixService.getById(ROOM_ID)).thenReturn(room("!room", 7L));
    when(matrixService.getRoomEventOrThrow(EVENT_ID, ROOM_ID, MatrixAgentPusherService.SYNAPSE_TIMEOUT))
                                                                                                        .thenReturn(message("@max:matrix.example",
                                                                                                                            List.of(LEA_MATRIX_ID),
                                                                                                                            null));
    // A lookup that throws, unlike one that returns null, makes the push hand nothing over.
    when(matrixService.findUserByMatrixIdOrThrow("@max:matrix.example", MatrixAgentPusherService.SYNAPSE_TIMEOUT))
                                                                                                                  .thenThrow(new IOException("request timed out"));

    chatNotificationService.onAgentPushReceived(EVENT_ID, ROOM_ID, LOGIN);

    verifyNoInteractions(listenerService);
  }
}
