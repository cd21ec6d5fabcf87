package io.melbetro.chat.service.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.exoplatform.commons.utils.PropertyManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MatrixRoomIdUtilsTest {

  /**
   * 44 characters: "!" followed by 43 URL-safe base64 characters, with no server part.
   */
  private static final String ROOM_V12_ID = "!-GWecwzq27coEHKwQSgJnr2PzFDU_Pm6opoUwNkL_s8";

  @BeforeEach
  void setUp() {
    // Must equal the suffix of the test ids, since this name is what gets appended and stripped.
    PropertyManager.setProperty("melbetro.matrix.server.name", "chat.example");
  }

  @Test
  void isHashRoomIdRecognisesOnlyRoomVersion12Ids() {
    assertTrue(MatrixRoomIdUtils.isHashRoomId(ROOM_V12_ID));

    // legacy room ids
    assertFalse(MatrixRoomIdUtils.isHashRoomId("!AbCdEfGhIjKlMnOpQr"));
    assertFalse(MatrixRoomIdUtils.isHashRoomId("!AbCdEfGhIjKlMnOpQr:chat.example"));

    // wrong length
    assertFalse(MatrixRoomIdUtils.isHashRoomId(ROOM_V12_ID + "x"));
    // 43 characters, one short of a v12 id.
    assertFalse(MatrixRoomIdUtils.isHashRoomId(ROOM_V12_ID.substring(0, 43)));

    // right length, invalid characters, matrix ids are url-safe base64
    assertFalse(MatrixRoomIdUtils.isHashRoomId("!-GWecwzq27coEHKwQSgJnr2PzFDU+Pm6opoUwNkL/s8"));

    assertFalse(MatrixRoomIdUtils.isHashRoomId(null));
  }

  @Test
  void toFullRoomIdAppendsTheServerNameToALegacyStoredIdOnly() {
    assertEquals("!AbCdEfGhIjKlMnOpQr:chat.example", MatrixRoomIdUtils.toFullRoomId("!AbCdEfGhIjKlMnOpQr"));

    // v12 hash rooms do not require a server name
    assertEquals(ROOM_V12_ID, MatrixRoomIdUtils.toFullRoomId(ROOM_V12_ID));

    // already extended ids are left unchanged
    assertEquals("!dmRoom:chat.example", MatrixRoomIdUtils.toFullRoomId("!dmRoom:chat.example"));
    // The suffix of another server is kept, not replaced.
    assertEquals("!dmRoom:other.server", MatrixRoomIdUtils.toFullRoomId("!dmRoom:other.server"));

    assertNull(MatrixRoomIdUtils.toFullRoomId(null));
  }

  @Test
  void toStoredRoomIdRemovesOnlyThisServersName() {
    assertEquals("!AbCdEfGhIjKlMnOpQr", MatrixRoomIdUtils.toStoredRoomId("!AbCdEfGhIjKlMnOpQr:chat.example"));

    // v12 hash rooms are stored as is
    assertEquals(ROOM_V12_ID, MatrixRoomIdUtils.toStoredRoomId(ROOM_V12_ID));

    // another federated server name has to be kept
    assertEquals("!dmRoom:other.server", MatrixRoomIdUtils.toStoredRoomId("!dmRoom:other.server"));

    assertNull(MatrixRoomIdUtils.toStoredRoomId(null));
  }

  @Test
  void aStoredIdMapsBackToTheIdSynapseReturned() {
    // whatever Synapse returned as id, we get the same Matrix room id back
    String legacyRoomId = "!AbCdEfGhIjKlMnOpQr:chat.example";
    // Storing and then expanding must give back the original id, for both legacy and v12 forms.
    assertEquals(legacyRoomId, MatrixRoomIdUtils.toFullRoomId(MatrixRoomIdUtils.toStoredRoomId(legacyRoomId)));
    assertEquals(ROOM_V12_ID, MatrixRoomIdUtils.toFullRoomId(MatrixRoomIdUtils.toStoredRoomId(ROOM_V12_ID)));
  }
}
