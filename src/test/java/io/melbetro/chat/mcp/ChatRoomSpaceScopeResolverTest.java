/*
 * Tests that the resolver named "chat_room" maps a Matrix room id to its space id through a mocked
 * MatrixService. It should answer null for unknown, blank, prefix-matched or ambiguous ids. The
 * setUp stub gives extractRoomId a server-stripping behaviour, and each test stubs getById for the
 * exact ids it passes.
 */
package io.melbetro.chat.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.lenient;
import static org.mockito.Mockito.when;

import io.melbetro.chat.model.Room;
import io.melbetro.chat.service.MatrixService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.dao.IncorrectResultSizeDataAccessException;

@ExtendWith(MockitoExtension.class)
class ChatRoomSpaceScopeResolverTest {

  private static final String SERVER = ":matrix.example";

  @Mock
  private MatrixService       matrixService;

  @InjectMocks
  private ChatRoomSpaceScopeResolver resolver;

  @BeforeEach
  void setUp() {
    // Lenient, because name() never reaches extractRoomId and Mockito's strict stubs would
    // otherwise fail it as an unnecessary stubbing.
    lenient().when(matrixService.extractRoomId(anyString())).thenAnswer(invocation -> {
      String id = invocation.getArgument(0);
      // For example, "!abc:matrix.example" becomes "!abc", while ids without this server suffix
      // pass through unchanged.
      return (id.startsWith("!") && id.endsWith(SERVER)) ? id.substring(0, id.indexOf(':')) : id;
    });
  }

  @Test
  void name() {
    assertEquals("chat_room", resolver.getName());
  }

  @Test
  void spaceRoomStoredAsItsLocalPartAnswersInBothShapes() {
    Room room = room("!abc", 7L);
    // Both id shapes are stubbed to the same room, so whichever key the resolver looks up yields
    // space 7.
    when(matrixService.getById("!abc")).thenReturn(room);
    when(matrixService.getById("!abc" + SERVER)).thenReturn(room);

    assertEquals(7L, resolver.spaceOf("!abc"));
    assertEquals(7L, resolver.spaceOf("!abc" + SERVER));
  }

  @Test
  void directMessageStoredInFullAnswersNoSpace() {
    // A null space id marks a room that belongs to no space.
    when(matrixService.getById("!dm" + SERVER)).thenReturn(room("!dm" + SERVER, null));

    assertNull(resolver.spaceOf("!dm" + SERVER));
  }

  @Test
  void unknownOrDisabledRoomAnswersNoSpace() {
    when(matrixService.getById("!gone")).thenReturn(null);

    assertNull(resolver.spaceOf("!gone"));
    // Unstubbed calls to getById answer null, so only null is acceptable here.
    assertNull(resolver.spaceOf(""));
    assertNull(resolver.spaceOf(null));
  }

  @Test
  void roomFoundByPrefixOnlyAnswersNoSpace() {
    // The dependency's lookup tolerates prefixes; asking by "!a" must not match
    // the room "!abc" and so must not grant access to it.
    when(matrixService.getById("!a")).thenReturn(room("!abc", 7L));

    assertNull(resolver.spaceOf("!a"));
  }

  @Test
  void ambiguousPrefixAnswersNoSpaceWithoutThrowing() {
    // Expected 1 result but found 2 models an ambiguous lookup, which the resolver must turn into
    // null.
    when(matrixService.getById("!ab"))
        .thenThrow(new IncorrectResultSizeDataAccessException(1, 2));

    assertNull(resolver.spaceOf("!ab"));
  }

  private Room room(String roomId, Long spaceId) {
    Room room = new Room();
    room.setRoomId(roomId);
    room.setSpaceId(spaceId);
    return room;
  }
}
