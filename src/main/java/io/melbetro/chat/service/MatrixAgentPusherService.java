package io.melbetro.chat.service;

import io.melbetro.chat.model.AgentPusherTurn;
import io.melbetro.chat.model.MatrixPushRule;
import io.melbetro.chat.model.MatrixPusher;
import io.melbetro.chat.service.utils.MatrixHttpClient;
import io.melbetro.common.ContainerTransactional;
import io.melbetro.social.core.identity.plugin.AccountKindPlugin;
import io.melbetro.social.core.identity.service.AccountKindService;

import jakarta.annotation.PreDestroy;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Clock;
import java.time.Duration;
import java.util.Base64;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.exoplatform.commons.utils.CommonsUtils;
import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.commons.utils.PropertyManager;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.UserStatus;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Maintains, for each account of an account kind, the chat pusher that
 * notifies the push gateway of the platform, and disables the server default
 * push rules it manages while the account wants the pusher.
 * <p>
 * A change is enqueued and processed on a single background thread; a change
 * that cannot be processed is left to the scheduled job.
 * <p>
 * The push gateway url is read from
 * {@code melbetro.matrix.agents.pushGatewayUrl} and defaults to the platform base
 * url followed by {@code /_matrix/push/v1/notify}.
 */
@Service
public class MatrixAgentPusherService {

  /**
   * Each Synapse call gets its own timeout, so a turn making several calls can last several times
   * this value.
   */
  public static final Duration                                     SYNAPSE_TIMEOUT            = Duration.ofSeconds(10);

  public static final Duration                                     CARRIED_DECISION_VALIDITY  = Duration.ofMinutes(5);

  public static final int                                          MAX_PUSHER_DELETES_PER_TURN    = 10;

  public static final int                                          MAX_RULE_UPDATES_PER_TURN      = 10;

  /**
   * Past this many pending desired turns, new ones are dropped and left to the scheduled job.
   */
  public static final int                                          MAX_PENDING_DESIRED_TURNS      = 1000;

  /**
   * The server default override rules disabled while the account wants a chat
   * pusher and re-enabled when it does not anymore. The unmanaged rules
   * {@code .m.rule.is_user_mention} and {@code .m.rule.invite_for_me} are left
   * alone.
   */
  public static final Set<String>                                  MANAGED_OVERRIDE_RULES     =
                                                                          Set.of(".m.rule.contains_display_name",
                                                                                 ".m.rule.is_room_mention",
                                                                                 ".m.rule.roomnotif");

  // Synapse built-in content rule id
  public static final String                                       MANAGED_CONTENT_RULE       = ".m.rule.contains_user_name";

  public static final Set<String>                                  UNMANAGED_RULES            = Set.of(".m.rule.is_user_mention",
                                                                                                       ".m.rule.invite_for_me");

  private static final Log                                         LOG                        =
                                                                                       ExoLogger.getLogger(MatrixAgentPusherService.class);

  private static final String                                      PUSHKEY_DERIVATION_LABEL   = "exo.matrix.agent.pusher";

  private static final String                                      HMAC_ALGORITHM             = "HmacSHA256";

  private static final int                                         LOCK_STRIPES               = 64;

  private static final int                                         USERS_PAGE_SIZE            = 100;

  Executor                                                         executor;

  Clock                                                            clock                      = Clock.systemUTC();

  private final ReentrantLock[]                                    locks                      = new ReentrantLock[LOCK_STRIPES];

  private final Map<String, AgentPusherTurn>                       pendingTurns               = new ConcurrentHashMap<>();

  private MatrixService                                            matrixService;

  private MatrixHttpClient                                         matrixHttpClient;

  private AccountKindService                                       accountKindService;

  private OrganizationService                                      organizationService;

  @Autowired
  public MatrixAgentPusherService(MatrixService matrixService,
                                  MatrixHttpClient matrixHttpClient,
                                  AccountKindService accountKindService,
                                  OrganizationService organizationService) {
    this.matrixService = matrixService;
    this.matrixHttpClient = matrixHttpClient;
    this.accountKindService = accountKindService;
    this.organizationService = organizationService;

    for (int i = 0; i < LOCK_STRIPES; i++) {
      locks[i] = new ReentrantLock();
    }
    // A single thread processes the turns one at a time, in the order they were scheduled. The
    // daemon flag keeps it from holding the JVM open.
    this.executor = Executors.newSingleThreadExecutor(runnable -> {
      Thread thread = new Thread(runnable, "matrix-agent-pusher");
      thread.setDaemon(true);
      return thread;
    });
  }

  @PreDestroy
  public void shutdown() {
    // shutdownNow interrupts the running turn and drops the scheduled runs, and entries still
    // pending stay in the map. An executor that is not an ExecutorService is left as it is.
    if (executor instanceof ExecutorService executorService) {
      executorService.shutdownNow();
    }
  }

  /**
   * An account wants a chat pusher when it has an account kind, is an existing
   * enabled user and has a Matrix account.
   */
  public boolean isDesired(String login) throws Exception {
    if (StringUtils.isBlank(login) || accountKindService.computeAccountKind(login) == null) {
      return false;
    }
    // UserStatus.ANY finds disabled users too, so they are refused by isEnabled rather than by a
    // null.
    User user = organizationService.getUserHandler().findUserByName(login, UserStatus.ANY);
    return user != null && user.isEnabled() && StringUtils.isNotBlank(matrixService.getMatrixIdForUser(login));
  }

  @ContainerTransactional
  public Set<String> getDesiredLogins() {
    return findDesiredLogins();
  }

  @ContainerTransactional
  public void reconcile(String login, String gatewayUrl) {
    reconcileTurn(login, null, gatewayUrl);
  }

  /**
   * Enqueues a turn for the account when it wants a chat pusher. An error is
   * not propagated, the account is left to the scheduled job.
   */
  public void enqueueIfDesired(String login) {
    try {
      if (isDesired(login)) {
        // The Matrix id is read again and carried, with the current time, as the decision.
        enqueueDesired(login, matrixService.getMatrixIdForUser(login));
      }
    } catch (Exception e) {
      LOG.warn("Could not tell whether the account {} wants a chat pusher, left to the scheduled job", login, e);
    }
  }

  /**
   * Enqueues a turn carrying an already taken decision: the decision holds the
   * moment it was taken and the Matrix id resolved then, and is trusted at
   * processing time as long as it is more recent than
   * {@link #CARRIED_DECISION_VALIDITY}.
   */
  public void enqueueDesired(String login, String matrixId) {
    enqueue(login, AgentPusherTurn.desired(clock.instant(), matrixId));
  }

  /**
   * Enqueues the turn of an account that left its account kind: the leave is
   * verified again at processing time.
   */
  public void enqueueLeftKind(String login) {
    enqueue(login, AgentPusherTurn.leftKindTurn());
  }

  /**
   * Takes into account the deletion of a membership: only a group of an
   * account kind concerns the service, and a turn is enqueued when the account
   * has no account kind anymore.
   */
  public void onMembershipDeleted(String login, String groupId) {
    // While the service is disabled, no turn is enqueued for a deleted membership.
    if (!matrixService.isServiceEnabled() || accountKindService.getPluginByGroup(groupId) == null) {
      // Not a group of an account kind, it does not concern the service
      return;
    }

    try {
      // The account may still have an account kind through another group
      if (accountKindService.computeAccountKind(login) == null) {
        enqueueLeftKind(login);
      }
    } catch (Exception e) {
      LOG.warn("Could not tell whether the account {} left its account kind, its push rules are left as they are", login, e);
    }
  }

  /**
   * Processes the pending turn of an account, if any.
   */
  @ContainerTransactional
  public void runPendingTurn(String login) {
    processPendingTurn(login);
  }

  /**
   * @return the url to notify on every push, from the dedicated property with
   *         a fallback on the platform base url, or {@code null} when the url
   *         is invalid so that no pusher is registered.
   */
  public String resolveGatewayUrl() {
    String configured = PropertyManager.getProperty("melbetro.matrix.agents.pushGatewayUrl");
    String url = StringUtils.isBlank(configured) ? getPlatformBaseUrl() + "/_matrix/push/v1/notify" : configured.trim();
    try {
      URI uri = new URI(url);
      // The raw path must match exactly, so a trailing slash or a percent-encoded form is refused.
      // A url without a scheme, host, or with a query or fragment is refused too.
      boolean valid = ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
          && StringUtils.isNotBlank(uri.getHost())
          && "/_matrix/push/v1/notify".equals(uri.getRawPath())
          && uri.getQuery() == null
          && uri.getFragment() == null;
      return valid ? url : null;
    } catch (URISyntaxException e) {
      return null;
    }
  }

  /**
   * The pushkey is the base64url login followed by a dot and an HMAC of the
   * login derived from the Matrix JWT secret, so that it cannot be forged.
   */
  public String getPushkey(String login) {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    // For the login "bob" this gives "Ym9i", a dot, then 43 characters for the 32-byte HMAC-SHA256
    // without padding.
    return encoder.encodeToString(login.getBytes(StandardCharsets.UTF_8)) + "." + encoder.encodeToString(mac(login));
  }

  public String getLoginOfPushkey(String pushkey) {
    // The base64url alphabet has no dot, so exactly one dot separates the two parts, whatever the
    // login contains.
    if (StringUtils.isBlank(pushkey) || StringUtils.countMatches(pushkey, '.') != 1) {
      return null;
    }
    try {
      // The url decoder accepts the unpadded parts that getPushkey produces.
      Base64.Decoder decoder = Base64.getUrlDecoder();
      String login = new String(decoder.decode(StringUtils.substringBefore(pushkey, ".")), StandardCharsets.UTF_8);
      byte[] receivedMac = decoder.decode(StringUtils.substringAfter(pushkey, "."));
      // isEqual compares the whole arrays regardless of where they first differ, and returns false
      // on a length mismatch. A blank login is refused even with a matching mac.
      return StringUtils.isNotBlank(login) && MessageDigest.isEqual(mac(login), receivedMac) ? login : null;
    } catch (IllegalArgumentException e) { // Invalid base64
      return null;
    }
  }

  /**
   * @return the login identified by the pushkey if it still has an account
   *         kind and a Matrix account, {@code null} otherwise.
   */
  public String getPushableLogin(String pushkey) {
    String login = getLoginOfPushkey(pushkey);
    if (login == null || accountKindService.computeAccountKind(login) == null) {
      return null;
    }
    return StringUtils.isBlank(matrixService.getMatrixIdForUser(login)) ? null : login;
  }

  /**
   * Only server default rules are managed: the notifying underride rules, the
   * listed override rules and the built-in content rule.
   */
  public static boolean isManagedRule(MatrixPushRule rule) {
    // Rules that are not server defaults, and the unmanaged ones, are never touched, whatever
    // their kind.
    if (!rule.isServerDefault() || UNMANAGED_RULES.contains(rule.ruleId())) {
      return false;
    }
    return switch (rule.kind()) {
      case "underride" -> rule.notifying();
      case "override" -> MANAGED_OVERRIDE_RULES.contains(rule.ruleId());
      case "content" -> MANAGED_CONTENT_RULE.equals(rule.ruleId());
      default -> false;
    };

  }

  Set<String> findDesiredLogins() {
    // A login in the groups of several account kinds is kept once, in the order it was first
    // found.
    Set<String> logins = new LinkedHashSet<>();
    for (AccountKindPlugin plugin : accountKindService.getPlugins()) {
      try {
        ListAccess<User> users = organizationService.getUserHandler().findUsersByGroupId(plugin.getGroupId());
        int size = users.getSize();
        // The size is read once and each page is bounded by what remains: 250 users are loaded as
        // 100, 100 and 50.
        for (int offset = 0; offset < size; offset += USERS_PAGE_SIZE) {
          for (User user : users.load(offset, Math.min(USERS_PAGE_SIZE, size - offset))) {
            if (user != null && isDesiredQuietly(user.getUserName())) {
              logins.add(user.getUserName());
            }
          }
        }
      } catch (Exception e) {
        LOG.warn("Could not list the accounts of the group {} of the account kind {}",
                 plugin.getGroupId(),
                 plugin.getKind(),
                 e);
      }
    }
    return logins;
  }

  void processPendingTurn(String login) {
    // The entry is removed before processing, so a turn enqueued while this one runs finds no
    // entry and schedules its own run.
    AgentPusherTurn turn = pendingTurns.remove(login);
    if (turn == null) {
      return;
    }
    String gatewayUrl = resolveGatewayUrl();
    // Processing goes on without a url: an account that no longer wants a pusher still gets its
    // rules re-enabled, and only the registration is skipped further on.
    if (gatewayUrl == null) {
      LOG.error("The push gateway url of the digital workers ({}) is invalid, no pusher is registered for {}",
                PropertyManager.getProperty("melbetro.matrix.agents.pushGatewayUrl"),
                login);
    }
    reconcileTurn(login, turn, gatewayUrl);
  }

  /**
   * Registers the chat pusher and disables the managed rules of an account
   * that wants a pusher, or re-enables its managed rules otherwise.
   */
  void reconcileTurn(String login, AgentPusherTurn turn, String gatewayUrl) {
    // floorMod keeps the stripe in 0..63 even for a negative hash code (-5 gives 59 where % would
    // give -5). Two logins that share a stripe also wait on each other.
    ReentrantLock lock = locks[Math.floorMod(login.hashCode(), LOCK_STRIPES)];
    // A lock stripe by login serializes the turns of the same account without
    // blocking the turns of the other accounts.
    lock.lock();
    try {
      boolean desired;
      try {
        // A recent carried decision skips every lookup. A null turn, as passed by reconcile,
        // always checks afresh.
        desired = isCarriedDecisionValid(turn) || isDesired(login);
      } catch (Exception e) {
        LOG.warn("Could not tell whether the account {} wants a chat pusher, left untouched", login, e);
        return;
      }

      if (!desired) {
        // The pusher is not deleted, only the managed push rules are
        // re-enabled.
        restoreManagedRules(login);
        return;
      }

      if (gatewayUrl == null) {
        return;
      }

      // The Matrix id of a recent carried decision is reused, otherwise it is
      // read afresh.
      String matrixId = isCarriedDecisionValid(turn) ? turn.matrixId() : null;
      matrixService.callAsUserOrThrow(login, matrixId, SYNAPSE_TIMEOUT, accessToken -> {
        reconcilePushers(login, gatewayUrl, accessToken);
        updateManagedRules(login, false, accessToken);
        return null;
      });
    } catch (Exception e) {
      // The lock is still released in the finally block. Nothing re-enqueues the account here, so
      // the next turn has to come from a later enqueue or from the scheduled job.
      LOG.warn("Could not reconcile the chat pusher of the account {}, retried at the next turn", login, e);
    } finally {
      lock.unlock();
    }
  }

  String getPlatformBaseUrl() {
    // The trailing slash is removed so the default path appended to it is not doubled.
    return StringUtils.removeEnd(CommonsUtils.getCurrentDomain(), "/");
  }

  private void enqueue(String login, AgentPusherTurn turn) {
    // The bound counts only desired turns. A login that already has a pending entry is never
    // refused, because its turn only replaces that entry.
    if (!turn.leftKind()
        && !pendingTurns.containsKey(login)
        && pendingTurns.values().stream().filter(pending -> !pending.leftKind()).count() >= MAX_PENDING_DESIRED_TURNS) {
      // Only the desired turns are bounded, a leave is always enqueued.
      LOG.warn("Too many chat pusher turns pending, the turn of {} is left to the scheduled job", login);
      return;
    }

    // A lambda cannot assign a local, hence the array. Only the call that inserts the entry
    // schedules a run, so there is one executor run per pending entry. A turn that replaces a
    // pending one is handled by the run already scheduled.
    boolean[] added = new boolean[1];
    pendingTurns.compute(login, (key, pending) -> {
      if (pending == null) {
        added[0] = true;
        return turn;
      }
      // A pending leave is not replaced by a desired turn.
      return pending.leftKind() && !turn.leftKind() ? pending : turn;
    });
    if (added[0]) {
      executor.execute(() -> runPendingTurn(login));
    }
  }

  private boolean isCarriedDecisionValid(AgentPusherTurn turn) {
    return turn != null && turn.decidedAt() != null
        && Duration.between(turn.decidedAt(), clock.instant()).compareTo(CARRIED_DECISION_VALIDITY) < 0;
  }

  private boolean isDesiredQuietly(String login) {
    try {
      return isDesired(login);
    } catch (Exception e) {
      LOG.warn("Could not tell whether the account {} wants a chat pusher", login, e);
      return false;
    }
  }

  private void reconcilePushers(String login, String gatewayUrl, String accessToken) throws Exception {
    String pushkey = getPushkey(login);
    List<MatrixPusher> pushers = matrixHttpClient.getPushers(accessToken, SYNAPSE_TIMEOUT);
    // The registered pusher must match the app id, the pushkey and the url. A change of gateway
    // url alone triggers a new registration.
    boolean present = pushers.stream()
                             .anyMatch(pusher -> "exo.matrix.agent".equals(pusher.appId())
                                 && pushkey.equals(pusher.pushkey())
                                 && gatewayUrl.equals(pusher.url()));
    if (!present) {
      matrixHttpClient.setPusher(new MatrixPusher("exo.matrix.agent",
                                                  pushkey,
                                                  "http",
                                                  "eXo digital worker",
                                                  "Server",
                                                  login,
                                                  "en",
                                                  gatewayUrl),
                                 accessToken,
                                 SYNAPSE_TIMEOUT);
      LOG.info("Chat pusher registered for the account {}", login);
    }

    // Any other pusher of the same app id is stale and deleted, a bounded
    // number per turn.
    List<MatrixPusher> extras = pushers.stream()
                                       .filter(pusher -> "exo.matrix.agent".equals(pusher.appId())
                                           && !pushkey.equals(pusher.pushkey()))
                                       .toList();
    for (MatrixPusher extra : extras.subList(0, Math.min(extras.size(), MAX_PUSHER_DELETES_PER_TURN))) {
      matrixHttpClient.deletePusher("exo.matrix.agent", extra.pushkey(), accessToken, SYNAPSE_TIMEOUT);
    }
    if (extras.size() > MAX_PUSHER_DELETES_PER_TURN) {
      LOG.info("{} more stale chat pushers of the account {} are deleted at the next turn",
               extras.size() - MAX_PUSHER_DELETES_PER_TURN,
               login);
    }
  }

  private void updateManagedRules(String login, boolean enabled, String accessToken) throws Exception {
    List<MatrixPushRule> rules = matrixHttpClient.getPushRules(accessToken, SYNAPSE_TIMEOUT);
    // Only rules whose state differs are updated, so a later turn picks up where this one stopped.
    // With 14 to change, 10 are updated now and 4 later.
    List<MatrixPushRule> toUpdate = rules.stream()
                                         .filter(pushRule -> isManagedRule(pushRule) && pushRule.enabled() != enabled)
                                         .toList();
    // A bounded number of rules is updated per turn, the rest at the next turn.
    for (MatrixPushRule rule : toUpdate.subList(0, Math.min(toUpdate.size(), MAX_RULE_UPDATES_PER_TURN))) {
      matrixHttpClient.setPushRuleEnabled(rule.kind(), rule.ruleId(), enabled, accessToken, SYNAPSE_TIMEOUT);
    }
    if (toUpdate.size() > MAX_RULE_UPDATES_PER_TURN) {
      LOG.info("{} more push rules of the account {} are {} at the next turn",
               toUpdate.size() - MAX_RULE_UPDATES_PER_TURN,
               login,
               enabled ? "enabled" : "disabled");
    }
  }

  private void restoreManagedRules(String login) {
    try {
      User user = organizationService.getUserHandler().findUserByName(login, UserStatus.ANY);
      // A removed or disabled account, or one without a Matrix id, keeps its rules as they are.
      if (user == null || !user.isEnabled() || StringUtils.isBlank(matrixService.getMatrixIdForUser(login))) {
        return;
      }
      matrixService.callAsUserOrThrow(login, null, SYNAPSE_TIMEOUT, accessToken -> {
        updateManagedRules(login, true, accessToken);
        return null;
      });
    } catch (Exception e) {
      LOG.warn("Could not re-enable the push rules of the account {}", login, e);
    }
  }

  private byte[] mac(String login) {
    try {
      // A dedicated key is derived from the Matrix JWT secret, then used to
      // sign the login.
      Mac keyMac = Mac.getInstance(HMAC_ALGORITHM);
      keyMac.init(new SecretKeySpec(PropertyManager.getProperty("melbetro.matrix.jwt.secret").getBytes(StandardCharsets.UTF_8),
                                    HMAC_ALGORITHM));
      // The label is signed with the secret to get a key distinct from the secret itself. The
      // login is then signed with that key, prefixed by the label.
      byte[] key = keyMac.doFinal(PUSHKEY_DERIVATION_LABEL.getBytes(StandardCharsets.UTF_8));

      Mac loginMac = Mac.getInstance(HMAC_ALGORITHM);
      loginMac.init(new SecretKeySpec(key, HMAC_ALGORITHM));
      return loginMac.doFinal((PUSHKEY_DERIVATION_LABEL + ":" + login).getBytes(StandardCharsets.UTF_8));
    } catch (GeneralSecurityException e) {
      // HmacSHA256 is guaranteed by the JVM
      throw new IllegalStateException("HMAC-SHA256 is not available", e);
    }
  }
}
