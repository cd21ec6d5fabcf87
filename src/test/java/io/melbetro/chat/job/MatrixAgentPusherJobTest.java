/*
 * Unit tests for the agent pusher job, with Mockito mocks of the matrix and pusher services
 * injected into the job. The behaviour tests fix the job's path: it asks whether the service is
 * enabled, resolves the gateway URL, then fetches the desired logins and reconciles each one with
 * that URL in the set's iteration order. A null URL or a disabled chat stops the run before any
 * login is fetched. The last test fixes the scheduling annotation and where the transactions sit.
 */
package io.melbetro.chat.job;

import io.melbetro.chat.service.MatrixAgentPusherService;
import io.melbetro.chat.service.MatrixService;
import io.melbetro.common.ContainerTransactional;

import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.ArgumentMatchers;
import org.mockito.InOrder;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Mockito;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;

@ExtendWith(MockitoExtension.class)
class MatrixAgentPusherJobTest { // NOSONAR

  /**
   * The job only passes this value on to reconcile, so the test compares it with the URL given to
   * each call.
   */
  private static final String    GATEWAY = "https://acme.com/_matrix/push/v1/notify";

  @Mock
  private MatrixService             matrixService;

  @Mock
  private MatrixAgentPusherService  agentPusherService;

  @InjectMocks
  private MatrixAgentPusherJob      job;

  @Test
  void reconcilesEveryDesiredAccountWithTheGatewayUrl() {
    Mockito.when(matrixService.isServiceEnabled()).thenReturn(true);
    Mockito.when(agentPusherService.resolveGatewayUrl()).thenReturn(GATEWAY);
    // A LinkedHashSet keeps insertion order, which lets the in-order check below expect lea before
    // max.
    Mockito.when(agentPusherService.getDesiredLogins()).thenReturn(new LinkedHashSet<>(List.of("lea", "max")));

    job.reconcileAgentPushers();

    // Only the relative order of the two reconcile calls is checked; other calls on the mock are
    // left unconstrained.
    InOrder order = Mockito.inOrder(agentPusherService);
    order.verify(agentPusherService).reconcile("lea", GATEWAY);
    order.verify(agentPusherService).reconcile("max", GATEWAY);
  }

  @Test
  void invalidGatewayUrlReconcilesNothing() {
    Mockito.when(matrixService.isServiceEnabled()).thenReturn(true);
    // A null URL is how the service reports a gateway it could not resolve, and the job must stop
    // there.
    Mockito.when(agentPusherService.resolveGatewayUrl()).thenReturn(null);

    job.reconcileAgentPushers();

    Mockito.verify(agentPusherService, Mockito.never()).getDesiredLogins();
    Mockito.verify(agentPusherService, Mockito.never()).reconcile(ArgumentMatchers.anyString(), ArgumentMatchers.anyString());
  }

  @Test
  void disabledChatReconcilesNothing() {
    // Only this call is stubbed, because MockitoExtension's strict stubbing fails a test whose
    // stubs go unused.
    Mockito.when(matrixService.isServiceEnabled()).thenReturn(false);

    job.reconcileAgentPushers();

    Mockito.verify(agentPusherService, Mockito.never()).getDesiredLogins();
  }

  /**
   * Checks the annotation wiring: the cron expression, no transaction on the
   * job itself, and one on each pusher service entry point.
   */
  @Test
  void isScheduledEveryFifteenMinutesWithoutATransactionOfItsOwn() throws Exception {
    Method method = MatrixAgentPusherJob.class.getMethod("reconcileAgentPushers");

    Assertions.assertTrue(MatrixAgentPusherJob.class.isAnnotationPresent(EnableScheduling.class));
    Assertions.assertTrue(method.isAnnotationPresent(Scheduled.class));
    // The placeholder lets the melbetro.matrix.agents.pusher.cron property replace the schedule;
    // the six-field default fires at second 0 of minutes 0, 15, 30 and 45 of every hour.
    Assertions.assertEquals("${melbetro.matrix.agents.pusher.cron:0 0/15 * * * *}",
                            method.getAnnotation(Scheduled.class).cron());
    // Transactions belong to the service entry points asserted below, one per call, rather than
    // one spanning the whole run.
    Assertions.assertFalse(method.isAnnotationPresent(ContainerTransactional.class));

    Assertions.assertTrue(MatrixAgentPusherService.class.getMethod("reconcile", String.class, String.class)
                                                        .isAnnotationPresent(ContainerTransactional.class));
    Assertions.assertTrue(MatrixAgentPusherService.class.getMethod("getDesiredLogins")
                                                        .isAnnotationPresent(ContainerTransactional.class));
    Assertions.assertTrue(MatrixAgentPusherService.class.getMethod("runPendingTurn", String.class)
                                                        .isAnnotationPresent(ContainerTransactional.class));
  }

}
