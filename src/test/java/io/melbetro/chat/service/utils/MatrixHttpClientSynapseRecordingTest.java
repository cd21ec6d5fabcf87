/*
 * Checks MatrixHttpClient against recorded server bodies without any network traffic, by replacing
 * the static HTTPHelper send methods with a Mockito static mock. Each test stubs one send method
 * with a canned HttpResponse and calls a client method. It then either captures the body the
 * client sent and compares it as JSON with a recorded request file, or checks how the client
 * parsed a recorded answer. The client builds its endpoint urls from the server url property set
 * in setUp. The static mock is opened before each test and must be closed after it, because it
 * stays registered on the thread until closed.
 */
package io.melbetro.chat.service.utils;

import static io.melbetro.chat.service.MatrixAgentPusherService.isManagedRule;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.when;

import io.melbetro.chat.model.MatrixPushRule;
import io.melbetro.chat.model.MatrixPusher;

import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.exoplatform.commons.utils.PropertyManager;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

/**
 * Checks push notification requests against bodies recorded with a Synapse 1.155.0:
 * <li>our stack sends to Synapse the same content it accepted and,
 * <li>we read correctly what Synapse answered.
 */
class MatrixHttpClientSynapseRecordingTest {

  /**
   * Classpath folder prefix that recorded() prepends, so "pushers-response.json" is loaded from
   * "/synapse-1.155.0/pushers-response.json".
   */
  private static final String RECORDING = "/synapse-1.155.0/";

  /**
   * Every stub matches the timeout with eq(TIMEOUT), so a client that passed another duration
   * would get the static mock's default null answer instead of the canned response.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(10);

  private static final String ACCESS_TOKEN = "workerToken";

  /**
   * Must be identical to the pushkey in the recorded request and response files, since the JSON
   * and record equality checks are exact.
   */
  private static final String PUSHKEY = "bGVh.q1F3cXkzWmV0c0R0b1pJZ2JmNVRtTkJ4X1lxd0VQcmY";

  private static final String GATEWAY = "https://acme.com/_matrix/push/v1/notify";

  /**
   * Keys use the "kind/ruleId" form built by byKindAndId, so they can be compared directly with
   * the map keys of the parsed rules.
   */
  private static final Set<String> MANAGED_RULE_IDS = Set.of("override/.m.rule.contains_display_name",
                                                             "override/.m.rule.is_room_mention",
                                                             "override/.m.rule.roomnotif",
                                                             "content/.m.rule.contains_user_name",
                                                             "underride/.m.rule.call",
                                                             "underride/.m.rule.encrypted_room_one_to_one",
                                                             "underride/.m.rule.room_one_to_one",
                                                             "underride/.m.rule.message",
                                                             "underride/.m.rule.encrypted",
                                                             "underride/.im.vector.jitsi");

  /**
   * A new static mock is created for each test, so stubs and recorded calls never carry over from
   * one test to the next.
   */
  private MockedStatic<HTTPHelper> httpHelper;

  private final MatrixHttpClient matrixHttpClient = new MatrixHttpClient();

  @BeforeEach
  void setUp() {
    // Reset before every test because aServerUrlEndingWithASlashGetsNoDoubleSlash overrides it,
    // which keeps the result independent of test order.
    PropertyManager.setProperty("melbetro.matrix.server.url", "http://matrix:8008");
    httpHelper = mockStatic(HTTPHelper.class);
  }

  @AfterEach
  void tearDown() {
    // Without close, the static mock stays registered on this thread and the next mockStatic of
    // HTTPHelper fails.
    httpHelper.close();
  }

  @Test
  void setPusherSendsTheBodySynapseAccepted() throws Exception {
    HttpResponse<String> answer = answer(200, "{}");
    // The url and body are matched loosely here because sentPost checks them exactly afterwards
    // with a captor.
    httpHelper.when(() -> HTTPHelper.sendBoundedPostRequest(anyString(), anyString(), anyString(), eq(TIMEOUT)))
              .thenReturn(answer);

    matrixHttpClient.setPusher(new MatrixPusher("exo.matrix.agent",
                                                PUSHKEY,
                                                "http",
                                                "eXo digital worker",
                                                "Server",
                                                "lea",
                                                "en",
                                                GATEWAY),
                               ACCESS_TOKEN,
                               TIMEOUT);

    // Creating and deleting a pusher post to the same pushers/set endpoint, so only the body tells
    // the two requests apart.
    assertSameJson("pushers-set-request.json",
                   sentPost("http://matrix:8008/_matrix/client/v3/pushers/set"));
  }

  @Test
  void deletePusherSendsTheBodySynapseAccepted() throws Exception {
    HttpResponse<String> answer = answer(200, "{}");
    httpHelper.when(() -> HTTPHelper.sendBoundedPostRequest(anyString(), anyString(), anyString(), eq(TIMEOUT)))
              .thenReturn(answer);

    // Only the app id and pushkey are passed, and the whole delete body is checked against the
    // recording.
    matrixHttpClient.deletePusher("exo.matrix.agent", PUSHKEY, ACCESS_TOKEN, TIMEOUT);

    assertSameJson("pushers-delete-request.json",
                   sentPost("http://matrix:8008/_matrix/client/v3/pushers/set"));
  }

  @Test
  void getPushersReadsTheAnswerOfSynapse() throws Exception {
    HttpResponse<String> answer = answer(200, recorded("pushers-response.json"));
    // An exact url match: if the client built any other url, the stub would not apply and the call
    // would get null instead of the recorded answer.
    httpHelper.when(() -> HTTPHelper.sendBoundedGetRequest(eq("http://matrix:8008/_matrix/client/v3/pushers"), eq(ACCESS_TOKEN), eq(TIMEOUT)))
              .thenReturn(answer);

    assertEquals(List.of(new MatrixPusher("exo.matrix.agent", PUSHKEY, "http", "eXo digital worker", "Server", "lea", "en", GATEWAY)),
                 matrixHttpClient.getPushers(ACCESS_TOKEN, TIMEOUT));
  }

  @Test
  void aServerUrlEndingWithASlashGetsNoDoubleSlash() throws Exception {
    // Trailing slash on the base url; the stub below still expects a single slash before _matrix,
    // so a size of 1 proves the client joined the parts without doubling the slash.
    PropertyManager.setProperty("melbetro.matrix.server.url", "http://matrix:8008/");
    HttpResponse<String> answer = answer(200, recorded("pushers-response.json"));
    httpHelper.when(() -> HTTPHelper.sendBoundedGetRequest(eq("http://matrix:8008/_matrix/client/v3/pushers"), eq(ACCESS_TOKEN), eq(TIMEOUT)))
              .thenReturn(answer);

    assertEquals(1, matrixHttpClient.getPushers(ACCESS_TOKEN, TIMEOUT).size());
  }

  @Test
  void setPusherWithAnotherGatewayPathFailsOnSynapsesAnswer() {
    // A 400 status with the recorded error body; the test expects the client to turn this status
    // into a MatrixException rather than return normally.
    HttpResponse<String> answer = answer(400, recorded("pushers-set-wrong-path-response.json"));
    httpHelper.when(() -> HTTPHelper.sendBoundedPostRequest(anyString(), anyString(), anyString(), eq(TIMEOUT)))
              .thenReturn(answer);

    assertThrows(MatrixException.class,
                 () -> matrixHttpClient.setPusher(new MatrixPusher("exo.matrix.agent",
                                                                   PUSHKEY,
                                                                   "http",
                                                                   "eXo digital worker",
                                                                   "Server",
                                                                   "lea",
                                                                   "en",
                                                                   "https://acme.com/matrix/rest/matrix/notify"),
                                                  ACCESS_TOKEN,
                                                  TIMEOUT));
  }

  @Test
  void getPushRulesReadsTheDefaultRulesOfSynapse() throws Exception {
    HttpResponse<String> answer = answer(200, recorded("pushrules-global-response.json"));
    // The url keeps the trailing slash after "global", and the exact matcher requires it.
    httpHelper.when(() -> HTTPHelper.sendBoundedGetRequest(eq("http://matrix:8008/_matrix/client/v3/pushrules/global/"), eq(ACCESS_TOKEN), eq(TIMEOUT)))
              .thenReturn(answer);

    Map<String, MatrixPushRule> rules = byKindAndId(matrixHttpClient.getPushRules(ACCESS_TOKEN, TIMEOUT));
    // The recorded default rule set holds 19 rules in total, counted over every kind.
    assertEquals(19, rules.size());

    // Managed rules are the ones isManagedRule selects; the selected keys must equal
    // MANAGED_RULE_IDS exactly, with no extra ids and none missing.
    assertEquals(MANAGED_RULE_IDS,
                 rules.entrySet()
                      .stream()
                      .filter(rule -> isManagedRule(rule.getValue()))
                      .map(Map.Entry::getKey)
                      .collect(Collectors.toSet()));
    // In the default recording, every managed rule is both enabled and notifying.
    MANAGED_RULE_IDS.forEach(id -> assertTrue(rules.get(id).enabled() && rules.get(id).notifying(), id));

    // notifying rules left out of the managed ones
    assertTrue(rules.get("override/.m.rule.is_user_mention").notifying());
    assertTrue(rules.get("override/.m.rule.invite_for_me").notifying());

    // default rules that are disabled or do not notify
    assertFalse(rules.get("override/.m.rule.master").enabled());
    // This rule is present but does not notify, so notifying() must read the rule's actions and
    // not just its presence.
    assertFalse(rules.get("override/.m.rule.suppress_notices").notifying());
  }

  @Test
  void setPushRuleEnabledSendsTheBodySynapseAcceptedAndTheReadShowsIt() throws Exception {
    HttpResponse<String> answer = answer(200, "{}");
    httpHelper.when(() -> HTTPHelper.sendBoundedPutRequest(anyString(), anyString(), anyString(), eq(TIMEOUT)))
              .thenReturn(answer);

    // Kind and rule id become path segments of the PUT url checked below.
    matrixHttpClient.setPushRuleEnabled("override", ".m.rule.contains_display_name", false, ACCESS_TOKEN, TIMEOUT);

    ArgumentCaptor<String> payload = ArgumentCaptor.forClass(String.class);
    // verify expects exactly one matching call, and the captor keeps the body that was sent.
    httpHelper.verify(() -> HTTPHelper.sendBoundedPutRequest(eq("http://matrix:8008/_matrix/client/v3/pushrules/global/override/.m.rule.contains_display_name/enabled"), eq(ACCESS_TOKEN), payload.capture(), eq(TIMEOUT)));
    assertSameJson("pushrule-enabled-request.json", payload.getValue());

    // a read after the change shows the managed rules disabled
    HttpResponse<String> disabledAnswer = answer(200, recorded("pushrules-global-disabled-response.json"));
    // The GET is stubbed with any url here because the rule url matching is already covered by
    // getPushRulesReadsTheDefaultRulesOfSynapse.
    httpHelper.when(() -> HTTPHelper.sendBoundedGetRequest(anyString(), anyString(), eq(TIMEOUT)))
              .thenReturn(disabledAnswer);
    Map<String, MatrixPushRule> rules = byKindAndId(matrixHttpClient.getPushRules(ACCESS_TOKEN, TIMEOUT));
    MANAGED_RULE_IDS.forEach(id -> assertFalse(rules.get(id).enabled(), id));
    // A rule outside the managed set stays enabled in the same recording, so the change affects
    // only the managed rules.
    assertTrue(rules.get("override/.m.rule.is_user_mention").enabled());
  }

  /**
   * Returns the body posted to the given url.
   */
  private String sentPost(String url) {
    ArgumentCaptor<String> payload = ArgumentCaptor.forClass(String.class);
    // Also fails when the post went to another url or was sent more than once, since verify
    // defaults to exactly one call.
    httpHelper.verify(() -> HTTPHelper.sendBoundedPostRequest(eq(url), eq(ACCESS_TOKEN), payload.capture(), eq(TIMEOUT)));
    return payload.getValue();
  }

  private static void assertSameJson(String recordedFile, String sent) throws IOException {
    String expected = recorded(recordedFile);
    // similar compares the JSON structure and values without regard to key order, so the client's
    // field order does not matter.
    assertTrue(new JSONObject(expected).similar(new JSONObject(sent)), "sent " + sent + ", Synapse accepted " + expected);
  }

  private static Map<String, MatrixPushRule> byKindAndId(List<MatrixPushRule> rules) {
    // toMap throws IllegalStateException on a duplicate key, so two rules with the same kind and
    // id would fail the test.
    return rules.stream().collect(Collectors.toMap(rule -> rule.kind() + "/" + rule.ruleId(), Function.identity()));
  }

  private static HttpResponse<String> answer(int status, String body) {
    // The mock is created from the raw HttpResponse class, which needs an unchecked cast to
    // HttpResponse<String>.
    @SuppressWarnings("unchecked")
    HttpResponse<String> response = mock(HttpResponse.class);
    when(response.statusCode()).thenReturn(status);
    when(response.body()).thenReturn(body);
    return response;
  }

  private static String recorded(String file) {
    try (InputStream stream = MatrixHttpClientSynapseRecordingTest.class.getResourceAsStream(RECORDING + file)) {
      // getResourceAsStream returns null for a missing resource; the assertion reports the file
      // name instead of a later NullPointerException.
      assertNotNull(stream, file);
      return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
    } catch (IOException e) {
      // The checked IOException is wrapped in an unchecked exception, so callers inside lambdas
      // need no throws clause.
      throw new IllegalStateException(file, e);
    }
  }

}
