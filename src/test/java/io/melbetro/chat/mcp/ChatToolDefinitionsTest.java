package io.melbetro.chat.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Checks that the chat tool definitions declare what the scope checks need to
 * know, and what the scoped writes ask of the caller.
 */
class ChatToolDefinitionsTest {

  @Test
  void roomReadAndWriteDeclareTheirSpaceScopeAndNothingElseDoes() throws Exception {
    Map<String, JSONObject> tools = new HashMap<>();
    try (InputStream definitions = getClass().getResourceAsStream("/ai-tool-definitions.json")) {
      JSONArray array = new JSONObject(new String(definitions.readAllBytes())).getJSONArray("tools");
      for (int i = 0; i < array.length(); i++) {
        // Tools are keyed by name, so a later tool with the same name replaces an earlier one.
        tools.put(array.getJSONObject(i).getString("name"), array.getJSONObject(i));
      }
    }

    // getJSONObject throws if space_scope is absent, which fails the test.
    JSONObject read = tools.get("get_chat_messages").getJSONObject("space_scope");
    assertEquals("conversation_id", read.getString("object_arg"));
    assertEquals("chat_room", read.getString("resolver"));
    assertEquals("matrix_room", read.getString("id_format"));
    // Compared as JSON text, so a different order or any extra entry in allowed_args fails the
    // check.
    assertEquals("[\"limit\"]", read.getJSONArray("allowed_args").toString());

    JSONObject write = tools.get("send_chat_message").getJSONObject("space_scope");
    assertEquals("conversation_id", write.getString("object_arg"));
    assertEquals("chat_room", write.getString("resolver"));
    assertEquals("matrix_room", write.getString("id_format"));
    assertEquals("[\"text\"]", write.getJSONArray("allowed_args").toString());
    // Sending a room message is a write, so it asks the user first.
    assertTrue(tools.get("send_chat_message").getBoolean("require_approval"));
    // Sending a direct message is a write too.
    assertTrue(tools.get("send_direct_message").getBoolean("require_approval"));
    // The model must fill both username and text.
    assertEquals("[\"username\",\"text\"]",
                 tools.get("send_direct_message").getJSONObject("input_schema")
                      .getJSONArray("required")
                      .toString());

    // These tools carry no space scope.
    for (String unscoped : new String[] {
                                         "search_chat_messages",
                                         "list_chat_conversations",
                                         "get_unread_chat_messages",
                                         "send_direct_message" }) {
      // get returns null for an absent tool, so this also fails when one of these names is
      // missing. The name is the failure message.
      assertFalse(tools.get(unscoped).has("space_scope"), unscoped);
    }
  }

  /**
   * Every space-scoped write must declare the space role it asks of the
   * caller, while read-only tools declare none.
   */
  @Test
  void spaceScopedWritesDeclareTheAskersSpaceRole() throws Exception {
    Map<String, String> roles = new HashMap<>();
    try (InputStream definitions = getClass().getResourceAsStream("/ai-tool-definitions.json")) {
      JSONArray array = new JSONObject(new String(definitions.readAllBytes())).getJSONArray("tools");
      for (int i = 0; i < array.length(); i++) {
        JSONObject tool = array.getJSONObject(i);
        // optJSONObject gives null when the key is absent, so tools without a scope are skipped.
        JSONObject scope = tool.optJSONObject("space_scope");
        if (scope == null) {
          continue;
        }
        JSONObject annotations = tool.optJSONObject("annotations");
        // A tool with no annotations or no readOnlyHint counts as a write and must declare a role.
        boolean readOnly = annotations != null && annotations.optBoolean("readOnlyHint");
        if (readOnly) {
          assertFalse(scope.has("space_role"), tool.getString("name"));
        } else {
          assertTrue(scope.has("space_role"), tool.getString("name"));
          roles.put(tool.getString("name"), scope.getString("space_role"));
        }
      }
    }
    // Exact map equality means send_chat_message must be the only scoped write, and any new one
    // must be listed here with its role.
    assertEquals(Map.of("send_chat_message", "member"), roles);
  }
}
