/*
 * Runs the agent pusher job once against a local Matrix HTTP server and a platform context built
 * from stubs/platform-example.json. It then logs in as each account through MatrixService and
 * checks, through MatrixHttpClient, which accounts got a pusher and that the managed push rules
 * were turned off. Last, it removes the worker's membership of /platform/agents and polls until
 * those rules are enabled again. The properties are set before the context is built, and the
 * server url once the port the server reports is known.
 */
package io.melbetro.chat.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.melbetro.chat.model.MatrixPushRule;
import io.melbetro.chat.model.MatrixPusher;
import io.melbetro.chat.service.MatrixAgentPusherService;
import io.melbetro.chat.service.MatrixService;
import io.melbetro.chat.service.utils.MatrixHttpClient;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.exoplatform.commons.utils.PropertyManager;
import org.exoplatform.services.organization.OrganizationService;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import standin.MatrixServerStandIn;
import standin.PlatformStandIn;

/**
 * The pusher job and the membership listener as the start joins them, on the example data and the
 * Matrix server stand-in.
 */
class MatrixAgentPusherJobStartTest {

  /**
   * Bounds each Matrix call and also the wait for the rules to be enabled again.
   */
  private static final Duration TIMEOUT = Duration.ofSeconds(5);

  /**
   * The same url is configured as the gateway and expected in the pusher, so the check shows the
   * job copied it from configuration.
   */
  private static final String   GATEWAY = "http://127.0.0.1:8080/_matrix/push/v1/notify";

  @Test
  void theJobSetsTheWorkersPusherAndDisablesItsRulesUntilItLeavesItsKind() throws Exception {
    // The server name completes bare Matrix ids, so a local part lea becomes @lea:chat.local; the
    // secret is the HMAC key the logins are signed with.
    PropertyManager.setProperty("melbetro.matrix.server.name", "chat.local");
    PropertyManager.setProperty("melbetro.matrix.jwt.secret", "a-test-secret-of-at-least-thirty-two-bytes");
    PropertyManager.setProperty("melbetro.matrix.agents.pushGatewayUrl", GATEWAY);
    // the job is run by the test, not by its schedule
    PropertyManager.setProperty("melbetro.matrix.agents.pusher.cron", "-");
    HttpServer matrixServer = MatrixServerStandIn.start(0);
    PropertyManager.setProperty("melbetro.matrix.server.url", "http://127.0.0.1:" + matrixServer.getAddress().getPort());
    // A relative path, read from the working directory, so the test must run from the module's
    // root.
    JSONObject example = new JSONObject(Files.readString(Path.of("stubs/platform-example.json")));
    try (AnnotationConfigApplicationContext context = PlatformStandIn.start(example)) {
      MatrixService matrixService = context.getBean(MatrixService.class);
      MatrixHttpClient matrixHttpClient = context.getBean(MatrixHttpClient.class);

      context.getBean(MatrixAgentPusherJob.class).reconcileAgentPushers();

      // lea is the one enabled worker: tom is disabled, max is a person
      String pushkey = context.getBean(MatrixAgentPusherService.class).getPushkey("lea");
      // The record equality compares all eight fields; the pushkey is read back from the service,
      // so the test need not know how it is made.
      assertEquals(List.of(new MatrixPusher("exo.matrix.agent", pushkey, "http", "eXo digital worker", "Server", "lea", "en", GATEWAY)),
                   matrixService.callAsUserOrThrow("lea", null, TIMEOUT, token -> matrixHttpClient.getPushers(token, TIMEOUT)));
      assertEquals(List.of(), matrixService.callAsUserOrThrow("tom", null, TIMEOUT, token -> matrixHttpClient.getPushers(token, TIMEOUT)));
      assertEquals(List.of(), matrixService.callAsUserOrThrow("max", null, TIMEOUT, token -> matrixHttpClient.getPushers(token, TIMEOUT)));
      // The non-empty test keeps noneMatch from passing on an empty list, and the rules are
      // printed when the assertion fails.
      List<MatrixPushRule> disabled = managedRules(matrixService, matrixHttpClient);
      assertTrue(!disabled.isEmpty() && disabled.stream().noneMatch(MatrixPushRule::enabled), disabled.toString());

      context.getBean(OrganizationService.class).getMembershipHandler().removeMembership("lea", "/platform/agents");

      // the turn runs in the background
      long deadline = System.nanoTime() + TIMEOUT.toNanos();
      // Polls every 100 ms until the five-second deadline, about fifty rounds at most; the loop
      // ends either way and the assertion after it decides.
      while (!managedRules(matrixService, matrixHttpClient).stream().allMatch(MatrixPushRule::enabled)
          && System.nanoTime() < deadline) {
        Thread.sleep(100);
      }
      assertTrue(managedRules(matrixService, matrixHttpClient).stream().allMatch(MatrixPushRule::enabled));
    } finally {
      // Stopping in finally with no delay frees the port even when an assertion fails.
      matrixServer.stop(0);
    }
  }

  /**
   * Reads the rules as the worker and keeps only those isManagedRule selects, so the other rules
   * of the ruleset do not affect the checks.
   */
  private List<MatrixPushRule> managedRules(MatrixService matrixService, MatrixHttpClient matrixHttpClient) throws Exception {
    List<MatrixPushRule> rules = matrixService.callAsUserOrThrow("lea", null, TIMEOUT,
                                                                 token -> matrixHttpClient.getPushRules(token, TIMEOUT));
    return rules.stream().filter(MatrixAgentPusherService::isManagedRule).toList();
  }
}
