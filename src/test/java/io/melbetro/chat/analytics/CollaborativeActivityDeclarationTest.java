package io.melbetro.chat.analytics;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import tools.jackson.databind.ObjectMapper;

/**
 * Checks that the collaborative activity declaration shipped with the matrix
 * services still matches Chat's analytics modules and operations.
 */
class CollaborativeActivityDeclarationTest {

  /**
   * Loaded from the classpath root, so the test sees the file only when the jar holding it is on
   * the test classpath.
   */
  private static final String DECLARATION_FILE = "analytics-collaborative-activities.json";

  /**
   * The module Chat stores every event under, whatever application the
   * message was actually sent from.
   */
  private static final String CHAT_MODULE = "Chat";

  /**
   * The operation counted on the server path and the browser path alike.
   */
  private static final String SEND_MESSAGE = "sendMessage";

  @Test
  void theDeclarationCountsTheChatMessageSentFromTheBrowser() throws IOException {
    Map<String, Object> declaration;
    try (InputStream content = getClass().getClassLoader()
                                         .getResourceAsStream(DECLARATION_FILE)) {
      Assertions.assertNotNull(content,
                               "the declaration ships at the root of the matrix services jar, which lands in /lib");
      // Read into a raw Map, JSON arrays come back as Lists and objects as Maps, so plain equals
      // against List.of and Map.of works below.
      declaration = new ObjectMapper().readValue(content, Map.class);
    }

    // Exact list equality: a second module or operation added to the file fails these checks.
    Assertions.assertEquals(List.of(CHAT_MODULE), declaration.get("modules"));

    Assertions.assertEquals(List.of(SEND_MESSAGE), declaration.get("operations"));

    // Map equality ignores key order, so only the two entries and their values matter, not how the
    // JSON orders them.
    Assertions.assertEquals(List.of(Map.of("operation", SEND_MESSAGE, "module", CHAT_MODULE)),
                            declaration.get("browserOperations"),
                            "the browser operation names the module the event is stored under, whatever the page's module");

    // The keys must be absent, not merely empty.
    Assertions.assertFalse(declaration.containsKey("legacyOperations"));
    Assertions.assertFalse(declaration.containsKey("excludedActivityTypes"));

    // If "labels" is missing this is null and the next line throws instead of failing an
    // assertion.
    @SuppressWarnings("unchecked")
    Map<String, Object> labels = (Map<String, Object>) declaration.get("labels");
    Assertions.assertEquals("matrix.collaborativeActivity.help.title", labels.get("title"));
    Assertions.assertEquals(List.of("matrix.collaborativeActivity.help.counted"),
                            labels.get("counted"));
  }
}
