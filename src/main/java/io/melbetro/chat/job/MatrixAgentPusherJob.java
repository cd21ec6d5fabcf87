package io.melbetro.chat.job;

import io.melbetro.chat.service.MatrixAgentPusherService;
import io.melbetro.chat.service.MatrixService;

import org.exoplatform.commons.utils.PropertyManager;
import org.exoplatform.services.log.ExoLogger;
import org.exoplatform.services.log.Log;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Periodically reconciles the chat pushers of the digital workers against the
 * configured push gateway url.
 */
@Component
@EnableScheduling
public class MatrixAgentPusherJob {

  private static final Log       LOG = ExoLogger.getLogger(MatrixAgentPusherJob.class);

  @Autowired
  private MatrixService          matrixService;

  @Autowired
  private MatrixAgentPusherService agentPusherService;

  /**
   * By default this runs at second 0 of every 15th minute. The melbetro.matrix.agents.pusher.cron
   * property overrides the schedule.
   */
  @Scheduled(cron = "${melbetro.matrix.agents.pusher.cron:0 0/15 * * * *}")
  public void reconcileAgentPushers() {
    // When the chat service is disabled, the whole run is skipped, including the gateway check and
    // its error log.
    if (!matrixService.isServiceEnabled()) {
      return;
    }
    // Without a valid gateway url, nothing is reconciled and existing pushers
    // are kept
    String gatewayUrl = agentPusherService.resolveGatewayUrl();
    if (gatewayUrl == null) {
      // Logs the raw configured property rather than the resolved value, so the misconfiguration
      // shows.
      LOG.error("The push gateway url of the digital workers ({}) is invalid: "
                    + "no chat pusher is registered, existing ones are kept",
                PropertyManager.getProperty("melbetro.matrix.agents.pushGatewayUrl"));
      return;
    }
    // Every desired login is reconciled against the one gateway url resolved for this run.
    for (String login : agentPusherService.getDesiredLogins()) {
      agentPusherService.reconcile(login, gatewayUrl);
    }
  }

}
