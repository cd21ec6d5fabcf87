/*
 * Checks two paths of MatrixService: room lookup in a CHAT_ROOMS table of an embedded H2 database,
 * and a round trip in which a message is sent under a user's access token and then read back as a
 * MatrixMessage. An in-process Matrix server on a local port serves every test of the class. Its
 * settings are written as system properties before any test, and the service reads the server
 * name, signing secret, melbetro.matrix.platform.user and server URL from them.
 */
package io.melbetro.chat.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.melbetro.chat.model.MatrixMessage;
import io.melbetro.chat.service.utils.HTTPHelper;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.List;

import org.exoplatform.commons.utils.PropertyManager;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabase;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseBuilder;
import org.springframework.jdbc.datasource.embedded.EmbeddedDatabaseType;
import org.springframework.test.util.ReflectionTestUtils;

import standin.MatrixServerStandIn;

/**
 * MatrixService on the shipped rooms schema and on the Matrix server stand-in of stubs/.
 */
class MatrixServiceTest {

  private static final Duration TIMEOUT       = Duration.ofSeconds(5);

  private static HttpServer     matrixServer;

  /**
   * JUnit makes a new test instance for each test method by default, so each test gets its own
   * service.
   */
  private final MatrixService   matrixService = new MatrixService();

  @BeforeAll
  static void startMatrixServer() throws Exception {
    // The server reads the server name and the secret from system properties when it starts, so
    // these must be set before start. The URL can only be set afterwards, because port 0 lets the
    // server choose a free port.
    PropertyManager.setProperty("melbetro.matrix.server.name", "chat.example");
    PropertyManager.setProperty("melbetro.matrix.jwt.secret", "a-test-secret-of-at-least-thirty-two-bytes");
    PropertyManager.setProperty("melbetro.matrix.platform.user", "chatbot");
    matrixServer = MatrixServerStandIn.start(0);
    PropertyManager.setProperty("melbetro.matrix.server.url", "http://127.0.0.1:" + matrixServer.getAddress().getPort());
  }

  @AfterAll
  static void stopMatrixServer() {
    matrixServer.stop(0);
  }

  @Test
  void roomIsFoundByEitherIdFormOnlyWhileEnabled() {
    // A unique name gives each run its own in-memory database, and the schema script is loaded
    // from the classpath.
    EmbeddedDatabase database = new EmbeddedDatabaseBuilder().generateUniqueName(true)
                                                             .setType(EmbeddedDatabaseType.H2)
                                                             .addScript("chat-rooms-schema.sql")
                                                             .build();
    try {
      JdbcTemplate jdbcTemplate = new JdbcTemplate(database);
      jdbcTemplate.update("INSERT INTO CHAT_ROOMS (ROOM_ID, SPACE_ID, STATUS) VALUES (?, ?, ?)", "!team", 7L, "ENABLED");
      jdbcTemplate.update("INSERT INTO CHAT_ROOMS (ROOM_ID, SPACE_ID, STATUS) VALUES (?, ?, ?)", "!old", 7L, "DISABLED");
      // The embedded database goes into the service's dataSource field by reflection, since the
      // test builds the service with new.
      ReflectionTestUtils.setField(matrixService, "dataSource", database);

      // The table holds bare ids, so the ":chat.example" suffix must be stripped before the
      // lookup. A DISABLED row and a missing row both come back as null rather than throwing.
      assertEquals(7L, matrixService.getById("!team").getSpaceId());
      assertEquals(7L, matrixService.getById("!team:chat.example").getSpaceId());
      assertNull(matrixService.getById("!old:chat.example"));
      assertNull(matrixService.getById("!gone"));
    } finally {
      // Shutting down in finally drops the database even when an assertion fails.
      database.shutdown();
    }
  }

  @Test
  void aReplySentAsAUserIsReadAsThePlatformIntoAMessage() throws Exception {
    // The relation carries only m.in_reply_to and no rel_type, which is why the message below is
    // expected to have a null relatesToType but a reply target of $question.
    JSONObject content = new JSONObject().put("msgtype", "m.text")
                                         .put("body", "@lea what did we decide?")
                                         .put("m.mentions", new JSONObject().put("user_ids", List.of("@lea:chat.example")))
                                         .put("m.relates_to",
                                              new JSONObject().put("m.in_reply_to", new JSONObject().put("event_id", "$question")));
    // The room id !team:chat.example is percent-encoded in the path, and the server decodes it
    // back. The trailing t1 is the transaction id segment.
    String sendUrl = PropertyManager.getProperty("melbetro.matrix.server.url")
        + "/_matrix/client/v3/rooms/%21team%3Achat.example/send/m.room.message/t1";
    // The lambda gets an access token for max, and the server names the sender from that token, so
    // the stored event must come back with sender @max:chat.example.
    String eventId = matrixService.callAsUserOrThrow("max", "@max:chat.example", TIMEOUT, accessToken -> {
      String answer = HTTPHelper.sendBoundedPutRequest(sendUrl, accessToken, content.toString(), TIMEOUT).body();
      return new JSONObject(answer).getString("event_id");
    });

    MatrixMessage message = matrixService.getRoomEventOrThrow(eventId, "!team:chat.example", TIMEOUT);

    assertEquals(eventId, message.getEventId());
    assertEquals("!team:chat.example", message.getRoomId());
    assertEquals("m.room.message", message.getType());
    assertEquals("@max:chat.example", message.getSender());
    assertEquals("@lea what did we decide?", message.getMessageContent());
    assertEquals(List.of("@lea:chat.example"), message.getMentionedUsers());
    assertNull(message.getRelatesToType());
    assertEquals("$question", message.getInReplyTo());
    // an unknown event is no message
    assertNull(matrixService.getRoomEvent("$unknown", "!team:chat.example", null));
  }
}
