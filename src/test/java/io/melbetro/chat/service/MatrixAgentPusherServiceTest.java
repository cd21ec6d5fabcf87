package io.melbetro.chat.service;

import static io.melbetro.chat.service.MatrixAgentPusherService.SYNAPSE_TIMEOUT;
import static io.melbetro.chat.service.MatrixAgentPusherService.isManagedRule;
import static org.exoplatform.services.organization.UserStatus.ANY;
import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.ArgumentMatchers.*;
import static org.mockito.Mockito.*;

import io.melbetro.chat.job.MatrixAgentPusherJob;
import io.melbetro.chat.model.MatrixPushRule;
import io.melbetro.chat.model.MatrixPusher;
import io.melbetro.chat.service.utils.MatrixException;
import io.melbetro.chat.service.utils.MatrixHttpClient;
import io.melbetro.chat.service.utils.MatrixUserCall;
import io.melbetro.social.core.identity.plugin.AccountKindPlugin;
import io.melbetro.social.core.identity.service.AccountKindService;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.commons.utils.PropertyManager;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserHandler;
import org.exoplatform.social.core.identity.model.Identity;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentCaptor;
import org.mockito.InOrder;
import org.mockito.Mock;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.test.util.ReflectionTestUtils;

@ExtendWith(MockitoExtension.class)
class MatrixAgentPusherServiceTest {

  private static final String LOGIN          = "lea";

  private static final String MATRIX_ID      = "@lea:matrix.example";

  private static final String GATEWAY        = "https://acme.example/_matrix/push/v1/notify";

  private static final String TOKEN          = "leaToken";

  private static final Instant NOW           = Instant.parse("2026-10-14T12:00:00Z");

  private static final String KIND_GROUP     = "/platform/agents";

  @Mock
  private MatrixService       matrixService;

  @Mock
  private MatrixHttpClient    matrixHttpClient;

  @Mock
  private AccountKindService  accountKindService;

  @Mock
  private OrganizationService organizationService;

  @Mock
  private UserHandler         userHandler;

  /**
   * Each enqueue that creates a turn adds exactly one Runnable, and turns are never removed. Its
   * size counts turns created, and a merged enqueue leaves it unchanged.
   */
  private final List<Runnable>                scheduled = new ArrayList<>();

  private MatrixAgentPusherService            service;

  @BeforeEach
  void setUp() throws Exception { // NOSONAR
    // Every test starts with this secret, so the rotation in
    // rotatingTheJwtSecretInvalidatesEveryPushkey does not leak into other tests. tearDown resets
    // only the gateway property.
    PropertyManager.setProperty("melbetro.matrix.jwt.secret", "a-test-secret-of-at-least-thirty-two-bytes");
    PropertyManager.setProperty("melbetro.matrix.agents.pushGatewayUrl", GATEWAY);
    service = new MatrixAgentPusherService(matrixService, matrixHttpClient, accountKindService, organizationService);
    service.shutdown(); // the executor the constructor creates is replaced below
    service.executor = scheduled::add; // capture the turn instead of running it
    // Fixed so the age of a carried decision is measured against a known instant. Tests that date
    // a decision earlier must restore this clock before running the turn.
    service.clock = Clock.fixed(NOW, ZoneOffset.UTC);
    // lenient: not every test reads these stubs, and strict stubbing fails on unused ones
    lenient().when(organizationService.getUserHandler()).thenReturn(userHandler);
    // a user call runs with the agent's token
    lenient().doAnswer(invocation -> ((MatrixUserCall) invocation.getArgument(3)).call(TOKEN))
             .when(matrixService)
             .callAsUserOrThrow(anyString(), any(), eq(SYNAPSE_TIMEOUT), any());
  }

  @AfterEach
  void tearDown() { // NOSONAR
    PropertyManager.setProperty("melbetro.matrix.agents.pushGatewayUrl", "");
  }

  @Test
  void pushkeyIsDerivedPerLoginAndVerified() {
    String pushkey = service.getPushkey(LOGIN);

    // deterministic per login
    assertEquals(pushkey, service.getPushkey(LOGIN));
    assertNotEquals(pushkey, service.getPushkey("max"));
    assertEquals(LOGIN, service.getLoginOfPushkey(pushkey));

    // starts with base64url(login) and a dot
    assertTrue(pushkey.startsWith("bGVh."));
  }

  @Test
  void pushkeyWithABadMacOrShapeIsRefused() {
    String pushkey = service.getPushkey(LOGIN);
    // the MAC of one account put under another login
    String forgedForAnotherAccount = "bWF4." + pushkey.substring(pushkey.indexOf('.') + 1);
    assertNull(service.getLoginOfPushkey(forgedForAnotherAccount));

    // altered signature chars
    String tampered = pushkey.substring(0, pushkey.length() - 2) + "AA";
    // Replacing only the last two characters must still fail: the whole MAC part is compared, not
    // a prefix.
    assertNull(service.getLoginOfPushkey(tampered));

    // shape
    assertNull(service.getLoginOfPushkey("bGVh"));
    assertNull(service.getLoginOfPushkey("bGVh.a.b"));
    // Characters outside the base64url alphabet are refused instead of raising a decoding error.
    assertNull(service.getLoginOfPushkey("!!!.???"));
    assertNull(service.getLoginOfPushkey(""));
    // Null input yields null rather than an exception, just as every malformed key does.
    assertNull(service.getLoginOfPushkey(null));
  }

  @Test
  void rotatingTheJwtSecretInvalidatesEveryPushkey() {
    String pushkey = service.getPushkey(LOGIN);
    PropertyManager.setProperty("melbetro.matrix.jwt.secret", "another-test-secret-of-at-least-thirty-two-bytes");

    // a pushkey minted with the old secret no longer verifies
    assertNull(service.getLoginOfPushkey(pushkey));
  }

  @Test
  void gatewayAcceptsTheKeyOfAWorkerWithAKindAndAMatrixAccount() {
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn("agent");
    when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(MATRIX_ID);

    assertEquals(LOGIN, service.getPushableLogin(service.getPushkey(LOGIN)));
  }

  @Test
  void gatewayRejectsTheKeyOfAnAccountOfNoKind() {
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn(null);

    assertNull(service.getPushableLogin(service.getPushkey(LOGIN)));
    // refused on the kind lookup alone: neither the displayed kind nor the Matrix id is read
    verify(accountKindService, never()).getDisplayedKind(any(Identity.class));
    verify(matrixService, never()).getMatrixIdForUser(anyString());
  }

  @Test
  void gatewayRejectsTheKeyOfAWorkerWithoutMatrixAccount() {
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn("agent");
    // no Matrix id, then an empty one
    when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(null)
                                                 .thenReturn("");

    // The two calls consume the two stubbed answers in order: first a null Matrix id, then an
    // empty one.
    assertNull(service.getPushableLogin(service.getPushkey(LOGIN)));
    assertNull(service.getPushableLogin(service.getPushkey(LOGIN)));
  }

  @Test
  void gatewayRejectsAForgedKeyWithoutReadingTheAccount() {
    String pushkey = service.getPushkey(LOGIN);
    String forgedForAnotherAccount = "bWF4." + pushkey.substring(pushkey.indexOf('.') + 1);

    assertNull(service.getPushableLogin(forgedForAnotherAccount));
    assertNull(service.getPushableLogin(null));
    // a key that fails verification reads nothing of the account
    verifyNoInteractions(accountKindService, matrixService);
  }

  @Test
  void gatewayDecisionThrowsWhenTheMembershipsCannotBeRead() {
    // unreadable memberships are not taken as a refusal: the failure escapes to the caller
    when(accountKindService.computeAccountKind(LOGIN)).thenThrow(new IllegalStateException("IDM down"));
    // The pushkey is derived from the login and secret alone, so this call does not hit the
    // throwing stub.
    String pushkey = service.getPushkey(LOGIN);

    // Unlike reconcileTurn, the gateway decision lets the lookup failure escape instead of
    // answering null.
    assertThrows(IllegalStateException.class, () -> service.getPushableLogin(pushkey));
  }

  @Test
  void managedRuleSet() {
    var managedUnderrides = List.of(".m.rule.call",
                                    ".m.rule.encrypted_room_one_to_one",
                                    ".m.rule.room_one_to_one",
                                    ".m.rule.message",
                                    ".m.rule.encrypted",
                                    ".im.vector.jitsi");
    // The id is the assertion message, so a failure names the rule.
    managedUnderrides.forEach(id -> assertTrue(isManagedRule(rule("underride", id, true)), id));

    assertTrue(isManagedRule(rule("override", ".m.rule.contains_display_name", true)));
    assertTrue(isManagedRule(rule("override", ".m.rule.is_room_mention", true)));
    assertTrue(isManagedRule(rule("override", ".m.rule.roomnotif", true)));
    assertTrue(isManagedRule(rule("content", ".m.rule.contains_user_name", true)));

    // rules outside the managed set are not touched
    assertFalse(isManagedRule(rule("override", ".m.rule.is_user_mention", true)));
    assertFalse(isManagedRule(rule("override", ".m.rule.invite_for_me", true)));
    assertFalse(isManagedRule(rule("override", ".m.rule.suppress_notices", false)));
    assertFalse(isManagedRule(rule("override", ".m.rule.master", false)));
    assertFalse(isManagedRule(rule("underride", ".m.rule.not_notifying", false)));
    // custom rules and rules of other kinds are not touched
    assertFalse(isManagedRule(rule("underride", "custom.rule", true)));
    assertFalse(isManagedRule(rule("content", "my.keyword", true)));
    // Managed status depends on the rule kind as well as the id, so a room rule stays unmanaged.
    assertFalse(isManagedRule(rule("room", ".m.rule.room", true)));
  }

  @Test
  void gatewayUrl() {
    // without a property, the gateway is the platform's own push endpoint
    PropertyManager.setProperty("melbetro.matrix.agents.pushGatewayUrl", "");
    // A spy lets getPlatformBaseUrl be stubbed while resolveGatewayUrl runs for real.
    MatrixAgentPusherService defaulted = spy(service);
    when(defaulted.getPlatformBaseUrl()).thenReturn("https://acme.example:8443");
    // The default is the platform base URL with its port kept, followed by
    // /_matrix/push/v1/notify.
    assertEquals("https://acme.example:8443/_matrix/push/v1/notify", defaulted.resolveGatewayUrl());

    // an override is trimmed and used verbatim
    PropertyManager.setProperty("melbetro.matrix.agents.pushGatewayUrl", " http://notify.internal/_matrix/push/v1/notify ");
    // The override may use plain http as well as https.
    assertEquals("http://notify.internal/_matrix/push/v1/notify", service.resolveGatewayUrl());

    // only an absolute http(s) push endpoint is accepted
    for (String invalid : List.of("https://acme.example/matrix/rest/matrix/notify",
                                  "ftp://acme.example/_matrix/push/v1/notify",
                                  "/_matrix/push/v1/notify",
                                  "https://acme.example/_matrix/push/v1/notify?x=1",
                                  "https://acme.example/_matrix/push/v1/notify#f",
                                  "https://acme.example/_matrix/push/v1/notify/",
                                  "https://acme.example/_matrix/push/v1/%6Eotify",
                                  "not a url")) {
      PropertyManager.setProperty("melbetro.matrix.agents.pushGatewayUrl", invalid);
      // The value is passed as the assertion message, so a failure names the rejected URL.
      assertNull(service.resolveGatewayUrl(), invalid);
    }
  }

  @Test
  void isDesired() throws Exception { // NOSONAR
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn("agent");
    User user = user(true);
    when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(user);
    when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(MATRIX_ID);
    assertTrue(service.isDesired(LOGIN));

    // each missing part keeps the account unregistered
    when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(null);
    assertFalse(service.isDesired(LOGIN));
    // Lenient because a disabled user may be refused before the Matrix id is read, and strict
    // stubbing fails on an unused stub.
    lenient().when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(MATRIX_ID);
    when(user.isEnabled()).thenReturn(false);
    assertFalse(service.isDesired(LOGIN));

    // of no kind: not desired on the kind lookup alone, without reading the user
    when(accountKindService.computeAccountKind("john")).thenReturn(null);
    assertFalse(service.isDesired("john"));
    verify(userHandler, never()).findUserByName(eq("john"), any());
  }

  @Test
  void noPusherIsSet() throws Exception { // NOSONAR
    desired();
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());

    // A null second argument means no carried decision: the turn reads the kind, the user and the
    // Matrix id itself.
    service.reconcileTurn(LOGIN, null, GATEWAY);

    // The whole record is compared. The app id, the derived pushkey, the "http" kind, the login as
    // profile tag, "en" and the gateway must all match exactly.
    verify(matrixHttpClient).setPusher(eq(new MatrixPusher("exo.matrix.agent",
                                                           service.getPushkey(LOGIN),
                                                           "http",
                                                           "eXo digital worker",
                                                           "Server",
                                                           LOGIN,
                                                           "en",
                                                           GATEWAY)),
                                       eq(TOKEN),
                                       eq(SYNAPSE_TIMEOUT));
    verify(matrixHttpClient, never()).deletePusher(anyString(), anyString(), anyString(), any());
  }

  @Test
  void matchingPusherIsKeptAndBrowserPushersIgnored() throws Exception { // NOSONAR
    desired();
    // the agent pusher already matches the expected pushkey and url; the browser pusher belongs to
    // another app id and is ignored
    MatrixPusher agent = agentPusher(service.getPushkey(LOGIN), GATEWAY);
    // A different app id on the same gateway URL keeps this pusher out of both the keep decision
    // and the deletions.
    MatrixPusher browser = new MatrixPusher("exo.matrix.app", "jwt", "http", null, null, null, null, GATEWAY);
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of(agent, browser));
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());

    service.reconcileTurn(LOGIN, null, GATEWAY);

    verify(matrixHttpClient, never()).setPusher(any(), anyString(), any());
    verify(matrixHttpClient, never()).deletePusher(anyString(), anyString(), anyString(), any());
  }

  @Test
  void expectedKeyWithAStaleUrlIsSetAgain() throws Exception { // NOSONAR
    desired();
    MatrixPusher stale = agentPusher(service.getPushkey(LOGIN), "https://old.example/_matrix/push/v1/notify");
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of(stale));
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());

    service.reconcileTurn(LOGIN, null, GATEWAY);

    // a set on the same (app, pushkey) replaces it in place: one set, no delete
    verify(matrixHttpClient).setPusher(any(), eq(TOKEN), eq(SYNAPSE_TIMEOUT));
    verify(matrixHttpClient, never()).deletePusher(anyString(), anyString(), anyString(), any());
  }

  @Test
  void extraPushersAreDeletedAfterTheSetTenPerTurn() throws Exception { // NOSONAR
    desired();
    // Twelve agent pushers, none matching the expected pushkey. One set plus a ten-deletion cap
    // leaves exactly two, the last two in list order.
    List<MatrixPusher> pushers = new ArrayList<>(IntStream.range(0, 12)
                                                          .mapToObj(i -> agentPusher("old" + i, GATEWAY))
                                                          .toList());
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(pushers);
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());

    service.reconcileTurn(LOGIN, null, GATEWAY);

    // set first, then delete, at most ten deletions: old10 and old11 wait for the next turn
    InOrder order = inOrder(matrixHttpClient);
    order.verify(matrixHttpClient).setPusher(any(), eq(TOKEN), eq(SYNAPSE_TIMEOUT));
    order.verify(matrixHttpClient, times(10)).deletePusher(eq("exo.matrix.agent"), anyString(), eq(TOKEN), eq(SYNAPSE_TIMEOUT));
    // With twelve stale pushers and a cap of ten: old0 to old9 are deleted, and old10 and old11
    // stay until the next turn.
    verify(matrixHttpClient, never()).deletePusher(anyString(), eq("old10"), anyString(), any());
    verify(matrixHttpClient, never()).deletePusher(anyString(), eq("old11"), anyString(), any());
  }

  @Test
  void failedSetDeletesNothing() throws Exception { // NOSONAR
    desired();
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of(agentPusher("old", GATEWAY)));
    // The pusher set fails. getPushRules is left unstubbed and must never be called, because the
    // rule step only runs after a successful pusher step.
    doThrow(new MatrixException("HTTP 500")).when(matrixHttpClient).setPusher(any(), anyString(), any());

    // The MatrixException is handled inside the turn: reconcileTurn returns normally.
    service.reconcileTurn(LOGIN, null, GATEWAY);

    // no delete before a successful set, and the turn ends there
    verify(matrixHttpClient, never()).deletePusher(anyString(), anyString(), anyString(), any());
    verify(matrixHttpClient, never()).getPushRules(anyString(), any());
  }

  @Test
  void failedPushersReadSetsAndDeletesNothing() throws Exception { // NOSONAR
    desired();
    // an unreadable pusher list changes nothing
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenThrow(new IOException("request timed out"));

    // The IOException from the read is handled inside the turn, not thrown to the caller.
    service.reconcileTurn(LOGIN, null, GATEWAY);

    verify(matrixHttpClient, never()).setPusher(any(), anyString(), any());
    verify(matrixHttpClient, never()).deletePusher(anyString(), anyString(), anyString(), any());
  }

  @Test
  void onlyDriftedManagedRulesAreDisabledTenPerTurn() throws Exception { // NOSONAR
    desired();
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of(agentPusher(service.getPushkey(LOGIN),
                                                                                              GATEWAY)));

    List<MatrixPushRule> rules = new ArrayList<>();
    rules.add(rule("override", ".m.rule.is_user_mention", true)); // outside the managed set: untouched
    rules.add(rule("override", ".m.rule.invite_for_me", true)); // outside the managed set: untouched
    rules.add(rule("underride", "custom.rule", true)); // outside the managed set: untouched
    rules.add(rule("underride", ".m.rule.message", false)); // already disabled: untouched
    rules.add(new MatrixPushRule("override", ".m.rule.roomnotif", true, true)); // managed and enabled: disabled
    // The count below relies on these added dot-prefixed underride rules being disabled. With
    // roomnotif that makes twelve candidates, and the cap lets only ten through this turn.
    IntStream.range(0, 11).forEach(i -> rules.add(rule("underride", ".org.example.flag" + i, true)));
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(rules);

    service.reconcileTurn(LOGIN, null, GATEWAY);

    // at most ten rules are disabled per turn, the roomnotif override among them
    verify(matrixHttpClient, times(10)).setPushRuleEnabled(anyString(), anyString(), eq(false), eq(TOKEN), eq(SYNAPSE_TIMEOUT));
    // The cap does not crowd out roomnotif, the one managed override in the list.
    verify(matrixHttpClient).setPushRuleEnabled("override", ".m.rule.roomnotif", false, TOKEN, SYNAPSE_TIMEOUT);
    // untouched: already disabled or outside the managed set
    verify(matrixHttpClient, never()).setPushRuleEnabled(anyString(), eq(".m.rule.is_user_mention"), anyBoolean(), any(), any());
    verify(matrixHttpClient, never()).setPushRuleEnabled(anyString(), eq(".m.rule.invite_for_me"), anyBoolean(), any(), any());
    verify(matrixHttpClient, never()).setPushRuleEnabled(anyString(), eq("custom.rule"), anyBoolean(), any(), any());
    verify(matrixHttpClient, never()).setPushRuleEnabled(anyString(), eq(".m.rule.message"), anyBoolean(), any(), any());
    // enabling is reserved to the left-the-kind restore
    verify(matrixHttpClient, never()).setPushRuleEnabled(anyString(), anyString(), eq(true), any(), any());
  }

  @Test
  void accountThatLeftItsKindDeletesNothingAndRestoresItsRules() throws Exception { // NOSONAR
    // of no kind anymore: its pushers are left alone and its disabled managed rules enabled again
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn(null);
    User user = user(true);
    when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(user);
    when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(MATRIX_ID);
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of(
                                                                                    // disabled managed: enabled
                                                                                    rule("underride", ".m.rule.message", false),
                                                                                    // disabled managed: enabled
                                                                                    rule("override", ".m.rule.is_room_mention", false),
                                                                                    // disabled, outside the managed set:
                                                                                    // untouched
                                                                                    rule("underride", "custom.rule", false),
                                                                                    // enabled: untouched
                                                                                    rule("override", ".m.rule.is_user_mention", true)));

    // The account is enabled and has a Matrix id, so the restore runs with the agent's token while
    // pushers stay untouched.
    service.reconcileTurn(LOGIN, null, GATEWAY);

    // only the disabled managed rules are enabled
    verify(matrixHttpClient).setPushRuleEnabled("underride", ".m.rule.message", true, TOKEN, SYNAPSE_TIMEOUT);
    verify(matrixHttpClient).setPushRuleEnabled("override", ".m.rule.is_room_mention", true, TOKEN, SYNAPSE_TIMEOUT);
    // Exactly two toggles: the two disabled managed rules and nothing else.
    verify(matrixHttpClient, times(2)).setPushRuleEnabled(anyString(), anyString(), anyBoolean(), any(), any());
    // no pusher read, set or deletion
    verify(matrixHttpClient, never()).getPushers(anyString(), any());
    verify(matrixHttpClient, never()).setPusher(any(), anyString(), any());
    verify(matrixHttpClient, never()).deletePusher(anyString(), anyString(), anyString(), any());
  }

  @Test
  void disabledAccountIsLeftToSynapseDeactivation() throws Exception { // NOSONAR
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn("agent");
    // Kind and Matrix account are present, but the disabled user alone stops the turn, rule
    // restore included.
    User user = user(false);
    when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(user);

    service.reconcileTurn(LOGIN, null, GATEWAY);

    // a disabled account is left to Synapse's deactivation: nothing is done, in particular no pusher
    // is set for it
    verifyNoInteractions(matrixHttpClient);
  }

  @Test
  void unreadableDecisionLeavesTheAccountUntouched() throws Exception { // NOSONAR
    when(accountKindService.computeAccountKind(LOGIN)).thenThrow(new IllegalStateException("IDM down"));

    // Here the same lookup failure is handled inside the turn, and no user call is made with the
    // agent's token.
    service.reconcileTurn(LOGIN, null, GATEWAY);

    // an unreadable kind is not taken as having left the kind
    verifyNoInteractions(matrixHttpClient);
    verify(matrixService, never()).callAsUserOrThrow(anyString(), any(), any(), any());
  }

  @Test
  void invalidGatewayRegistersNothing() throws Exception { // NOSONAR
    desired();

    // without a gateway URL nothing is registered
    service.reconcileTurn(LOGIN, null, null);

    // A null gateway stops the turn before any user call reaches Synapse.
    verifyNoInteractions(matrixHttpClient);
  }

  @Test
  void recentCarriedDecisionIsTrusted() throws Exception { // NOSONAR
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of(rule("underride", ".m.rule.message", true)));
    // decided four minutes before the turn runs: the turn trusts the carried decision and reads
    // neither the kind nor the Matrix id
    service.clock = Clock.fixed(NOW.minus(Duration.ofMinutes(4)), ZoneOffset.UTC);
    service.enqueueDesired(LOGIN, MATRIX_ID);
    service.clock = Clock.fixed(NOW, ZoneOffset.UTC);

    service.processPendingTurn(LOGIN);

    verifyNoInteractions(accountKindService);
    verify(matrixService, never()).getMatrixIdForUser(anyString());
    verify(matrixService).callAsUserOrThrow(eq(LOGIN), eq(MATRIX_ID), eq(SYNAPSE_TIMEOUT), any());
    // the carried decision is applied
    verify(matrixHttpClient).setPusher(any(), eq(TOKEN), eq(SYNAPSE_TIMEOUT));
    verify(matrixHttpClient).setPushRuleEnabled("underride", ".m.rule.message", false, TOKEN, SYNAPSE_TIMEOUT);
  }

  @Test
  void staleCarriedDecisionIsReadAgain() throws Exception { // NOSONAR
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn(null);
    // The user no longer exists, so there is nothing to restore once the kind is gone.
    when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(null);
    // a decision six minutes old is not trusted: the turn reads it again
    service.clock = Clock.fixed(NOW.minus(Duration.ofMinutes(6)), ZoneOffset.UTC);
    service.enqueueDesired(LOGIN, MATRIX_ID);
    service.clock = Clock.fixed(NOW, ZoneOffset.UTC);

    service.processPendingTurn(LOGIN);

    // the fresh decision (the account left its kind and does not exist anymore) was read, nothing done
    verify(accountKindService).computeAccountKind(LOGIN);
    verifyNoInteractions(matrixHttpClient);
  }

  @Test
  void queueMergeRules() throws Exception { // NOSONAR
    // a second desired turn for a pending account is merged
    service.enqueueDesired(LOGIN, MATRIX_ID);
    service.enqueueDesired(LOGIN, MATRIX_ID);
    assertEquals(1, scheduled.size());

    // a left-the-kind turn supersedes a pending desired turn, which is then decided on fresh reads
    service.enqueueLeftKind(LOGIN);
    // A desired enqueue after a pending left-the-kind turn merges without creating a new turn and
    // carries no decision into it.
    service.enqueueDesired(LOGIN, MATRIX_ID);
    assertEquals(1, scheduled.size());
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn(null);
    when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(null);
    // Runs the merged turn, which must read the kind itself because the left-the-kind turn
    // replaced the carried decision.
    service.processPendingTurn(LOGIN);
    verify(accountKindService).computeAccountKind(LOGIN);
    // nothing was carried: the worker does not exist anymore, nothing is enabled, no pusher is deleted
    verifyNoInteractions(matrixHttpClient);

    // the run ended: the account is queueable again
    service.enqueueDesired(LOGIN, MATRIX_ID);
    // Two, because the first Runnable stays in the captured list while the run has cleared the
    // pending entry.
    assertEquals(2, scheduled.size());
  }

  @Test
  void fullQueueDropsDesiredTurnsNeverLeftKindOnes() { // NOSONAR
    // A thousand distinct pending accounts fill the queue up to its bound.
    IntStream.range(0, 1000).forEach(i -> service.enqueueDesired("worker" + i, "@worker" + i + ":matrix.example"));
    assertEquals(1000, scheduled.size());

    // a desired turn over the bound is dropped
    service.enqueueDesired(LOGIN, MATRIX_ID);
    // The thousand-and-first desired turn is dropped without creating a turn.
    assertEquals(1000, scheduled.size());

    // a left-the-kind turn queues over the bound
    service.enqueueLeftKind(LOGIN);
    assertEquals(1000 + 1, scheduled.size());

    // an account already pending is merged
    service.enqueueDesired("worker0", "@worker0:matrix.example");
    // worker0 is still pending, so its enqueue merges even with the queue over the bound.
    assertEquals(1000 + 1, scheduled.size());
  }

  @Test
  void leavingTheLastKindGroupQueuesALeftKindTurn() {
    // the group is a kind group
    when(matrixService.isServiceEnabled()).thenReturn(true);
    // Any non-null plugin for the group makes it a kind group.
    when(accountKindService.getPluginByGroup(KIND_GROUP)).thenReturn(mock(AccountKindPlugin.class));
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn(null);

    service.onMembershipDeleted(LOGIN, KIND_GROUP);

    // the worker has left its last kind: a left-the-kind turn is queued
    assertEquals(1, scheduled.size());
    // a later desired turn merges into the pending left-the-kind one
    service.enqueueDesired(LOGIN, MATRIX_ID);
    // Merges with the pending left-the-kind turn, so no second turn is created.
    assertEquals(1, scheduled.size());
  }

  @Test
  void leavingAKindGroupWhileStillOfAKindQueuesNothing() {
    // still of a kind after leaving one kind group: nothing to do
    when(matrixService.isServiceEnabled()).thenReturn(true);
    when(accountKindService.getPluginByGroup(KIND_GROUP)).thenReturn(mock(AccountKindPlugin.class));
    when(accountKindService.computeAccountKind(LOGIN)).thenReturn("agent");

    service.onMembershipDeleted(LOGIN, KIND_GROUP);

    // Still of a kind after the removal, so no turn is queued.
    assertTrue(scheduled.isEmpty());
  }

  @Test
  void leavingAnotherGroupReadsNoMembershipAndQueuesNothing() {
    // not a kind group: the memberships are not read
    when(matrixService.isServiceEnabled()).thenReturn(true);
    when(accountKindService.getPluginByGroup("/platform/users")).thenReturn(null);

    service.onMembershipDeleted(LOGIN, "/platform/users");

    assertTrue(scheduled.isEmpty());
    // Only kind groups lead to a kind lookup.
    verify(accountKindService, never()).computeAccountKind(anyString());
  }

  @Test
  void membershipDeletedWhileChatIsDisabledQueuesNothing() {
    when(matrixService.isServiceEnabled()).thenReturn(false);

    service.onMembershipDeleted(LOGIN, KIND_GROUP);

    assertTrue(scheduled.isEmpty());
    // With chat disabled, the kind lookup and the plugin lookup are skipped entirely.
    verifyNoInteractions(accountKindService);
  }

  @Test
  void unreadableMembershipsAfterADeleteQueueNothingAndDoNotThrow() {
    when(matrixService.isServiceEnabled()).thenReturn(true);
    when(accountKindService.getPluginByGroup(KIND_GROUP)).thenReturn(mock(AccountKindPlugin.class));
    when(accountKindService.computeAccountKind(LOGIN)).thenThrow(new IllegalStateException("IDM down"));

    // the failure is not propagated to the caller
    service.onMembershipDeleted(LOGIN, KIND_GROUP);

    // The failure is handled inside onMembershipDeleted and no turn is queued.
    assertTrue(scheduled.isEmpty());
  }

  @Test
  void concurrentReconcilesOfOneAccountSetOnePusher() throws Exception { // NOSONAR
    desired();
    // Synchronized because the set on the background thread and the read on the test thread touch
    // this list concurrently.
    List<MatrixPusher> synapsePushers = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch firstReadDone = new CountDownLatch(1);
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenAnswer(invocation -> {
      // lets the second turn start once the first one has read the pushers
      firstReadDone.countDown();
      // Returns a copy, so a turn sees only the pushers set before its read and never a set that
      // lands later.
      return List.copyOf(synapsePushers);
    });
    doAnswer(invocation -> {
      // The 200 ms delay keeps the first turn's set in flight while the second turn runs. A second
      // turn that read the pushers during that window would see none and set a second pusher, so a
      // single recorded set shows the turns of one account did not overlap on this step.
      Thread.sleep(200);
      synapsePushers.add(invocation.getArgument(0));
      return null;
    }).when(matrixHttpClient).setPusher(any(), anyString(), any());
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());

    Thread listenerTurn = new Thread(() -> service.reconcileTurn(LOGIN, null, GATEWAY));
    listenerTurn.start();
    // The second turn starts only after the first turn has read the pushers, and fails fast if
    // that read never happens within five seconds.
    assertTrue(firstReadDone.await(5, TimeUnit.SECONDS));

    // runs while the first turn is still in flight
    service.reconcileTurn(LOGIN, null, GATEWAY);
    // The join is bounded, so a turn that never finishes still lets the assertions below run and
    // report.
    listenerTurn.join(5000);

    assertEquals(1, synapsePushers.size());
    verify(matrixHttpClient, times(1)).setPusher(any(), anyString(), any());
  }

  @Test
  void desiredLoginsAreTheEnabledMatrixAccountsOfEveryKindGroup() throws Exception { // NOSONAR
    AccountKindPlugin agents = mock(AccountKindPlugin.class);
    when(agents.getGroupId()).thenReturn(KIND_GROUP);
    when(accountKindService.getPlugins()).thenReturn(List.of(agents));

    ListAccess<User> members = mock(ListAccess.class);
    User lea = user(true);
    when(lea.getUserName()).thenReturn(LOGIN);
    User max = user(true);
    when(max.getUserName()).thenReturn("max");
    when(members.getSize()).thenReturn(2);
    // Members are loaded in one page from index 0 with the reported size. Any other paging gets
    // null from this mock.
    when(members.load(0, 2)).thenReturn(new User[] { lea, max });
    when(userHandler.findUsersByGroupId(KIND_GROUP)).thenReturn(members);

    when(accountKindService.computeAccountKind(anyString())).thenReturn("agent");
    when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(lea);
    when(userHandler.findUserByName("max", ANY)).thenReturn(max);
    when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(MATRIX_ID);
    // enabled and of the kind, but without Matrix account: not desired
    when(matrixService.getMatrixIdForUser("max")).thenReturn(null);

    // max is an enabled member of the kind but has no Matrix id, so only lea remains.
    assertEquals(Set.of(LOGIN), service.findDesiredLogins());
  }

  /**
   * Lenient because some tests stop before reading the user or the Matrix id.
   */
  private void desired() throws Exception { // NOSONAR
    lenient().when(accountKindService.computeAccountKind(LOGIN)).thenReturn("agent");
    User user = user(true);
    lenient().when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(user);
    lenient().when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(MATRIX_ID);
  }

  private User user(boolean enabled) {
    User user = mock(User.class);
    lenient().when(user.isEnabled()).thenReturn(enabled);
    return user;
  }

  /**
   * Uses the same app id as the service's agent pusher, so these count as agent pushers and not
   * browser ones.
   */
  private MatrixPusher agentPusher(String pushkey, String url) {
    return new MatrixPusher("exo.matrix.agent", pushkey, "http", null, null, LOGIN, null, url);
  }

  /**
   * The fourth argument is false only for ids containing not_notifying, suppress or master. For
   * example ".m.rule.master" gives false and ".m.rule.message" gives true.
   */
  private MatrixPushRule rule(String kind, String id, boolean enabled) {
    return new MatrixPushRule(kind, id, enabled, !id.contains("not_notifying") && !id.contains("suppress")
        && !id.contains("master"));
  }

  @Test
  void personsListenerTurnQueuesNothing() throws Exception { // NOSONAR
    // the account is of no kind
    when(accountKindService.computeAccountKind("john")).thenReturn(null);

    // The decision is taken on the calling thread, and an account of no kind creates no turn.
    service.enqueueIfDesired("john");

    // no turn, no Synapse call
    assertTrue(scheduled.isEmpty());
    verifyNoInteractions(matrixHttpClient);
  }

  @Test
  void workersListenerTurnCarriesTheCallingThreadsMatrixId() throws Exception { // NOSONAR
    desired();

    service.enqueueIfDesired(LOGIN);

    // the turn is queued: the Synapse calls run in it, not on the calling thread
    assertEquals(1, scheduled.size());
    verifyNoInteractions(matrixHttpClient);

    // the kind and the Matrix id change before the turn runs: the turn uses the recent carried
    // decision and the Matrix id read when it was queued
    lenient().when(accountKindService.computeAccountKind(LOGIN)).thenReturn(null);
    lenient().when(matrixService.getMatrixIdForUser(LOGIN)).thenReturn(null);
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());

    service.processPendingTurn(LOGIN);

    verify(matrixService).callAsUserOrThrow(eq(LOGIN), eq(MATRIX_ID), eq(SYNAPSE_TIMEOUT), any());
    verify(matrixHttpClient).setPusher(any(), eq(TOKEN), eq(SYNAPSE_TIMEOUT));
  }

  @Test
  void unreadableListenerDecisionQueuesNothingAndDoesNotThrow() throws Exception { // NOSONAR
    // an unreadable decision queues nothing and is not propagated to the caller
    when(accountKindService.computeAccountKind(LOGIN)).thenThrow(new IllegalStateException("IDM down"));

    service.enqueueIfDesired(LOGIN);

    // The failure is handled inside enqueueIfDesired, and no turn is created.
    assertTrue(scheduled.isEmpty());
  }

  @Test
  void jobRechecksEachSelectedAccountAtItsTurn() throws Exception { // NOSONAR
    User lea = user(true);
    when(lea.getUserName()).thenReturn(LOGIN);
    User max = user(true);
    when(max.getUserName()).thenReturn("max");
    User tom = user(true);
    when(tom.getUserName()).thenReturn("tom");
    AccountKindPlugin agents = mock(AccountKindPlugin.class);
    when(agents.getGroupId()).thenReturn(KIND_GROUP);
    when(accountKindService.getPlugins()).thenReturn(List.of(agents));
    ListAccess<User> members = mock(ListAccess.class);
    when(members.getSize()).thenReturn(3);
    when(members.load(0, 3)).thenReturn(new User[] { lea, tom, max });
    when(userHandler.findUsersByGroupId(KIND_GROUP)).thenReturn(members);
    when(userHandler.findUserByName(LOGIN, ANY)).thenReturn(lea);
    when(userHandler.findUserByName("tom", ANY)).thenReturn(tom);
    when(userHandler.findUserByName("max", ANY)).thenReturn(max);
    when(matrixService.getMatrixIdForUser(anyString())).thenAnswer(invocation -> '@'
        + invocation.<String> getArgument(0) + ":matrix.example");
    // tom's kind is readable at the selection, then unreadable at his turn
    when(accountKindService.computeAccountKind(anyString())).thenReturn("agent");
    // This stub overrides the anyString one for tom: "agent" at selection, then the failure at his
    // turn.
    when(accountKindService.computeAccountKind("tom")).thenReturn("agent")
                                                      .thenThrow(new IllegalStateException("IDM down"));
    when(matrixHttpClient.getPushers(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());
    when(matrixHttpClient.getPushRules(TOKEN, SYNAPSE_TIMEOUT)).thenReturn(List.of());
    // the spied entry points run the turns directly on the calling thread
    MatrixAgentPusherService advisedEntryPoints = spy(service);
    // Selection runs on the unspied service, then lea is disabled, so her turn must read the user
    // again.
    doAnswer(invocation -> {
      // lea is disabled after the selection
      Set<String> selected = service.findDesiredLogins();
      when(lea.isEnabled()).thenReturn(false);
      return selected;
    }).when(advisedEntryPoints).getDesiredLogins();
    // Each turn runs synchronously with no carried decision, so kind and enabled state are re-read
    // per account.
    doAnswer(invocation -> {
      service.reconcileTurn(invocation.getArgument(0), null, invocation.getArgument(1));
      return null;
    }).when(advisedEntryPoints).reconcile(anyString(), anyString());
    when(matrixService.isServiceEnabled()).thenReturn(true);
    MatrixAgentPusherJob job = new MatrixAgentPusherJob();
    // The job's fields are set by reflection because it is built here without a container.
    ReflectionTestUtils.setField(job, "matrixService", matrixService);
    ReflectionTestUtils.setField(job, "agentPusherService", advisedEntryPoints);

    job.reconcileAgentPushers();

    // lea, disabled after the selection, and tom, unreadable at his turn, get no pusher; only max gets
    // one, under his own pushkey
    ArgumentCaptor<MatrixPusher> pushers = ArgumentCaptor.forClass(MatrixPusher.class);
    verify(matrixHttpClient).setPusher(pushers.capture(), eq(TOKEN), eq(SYNAPSE_TIMEOUT));
    // The captured pusher carries max's login as profile tag, so only max got a set.
    assertEquals("max", pushers.getValue().profileTag());
    assertEquals(service.getPushkey("max"), pushers.getValue().pushkey());
    // All three selected accounts reach reconcile with the gateway from the property, and
    // filtering happens inside each turn.
    verify(advisedEntryPoints).reconcile(LOGIN, GATEWAY);
    verify(advisedEntryPoints).reconcile("tom", GATEWAY);
    verify(advisedEntryPoints).reconcile("max", GATEWAY);
  }

}
