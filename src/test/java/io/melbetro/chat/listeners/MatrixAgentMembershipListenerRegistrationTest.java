/*
 * Builds the listener in a Spring context next to an in-memory organization service and a mocked
 * pusher service, then adds and removes one membership and checks that the deletion reaches the
 * pusher service with the same user and group.
 */
package io.melbetro.chat.listeners;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import io.melbetro.chat.service.MatrixAgentPusherService;

import org.exoplatform.services.organization.MembershipHandler;
import org.exoplatform.services.organization.OrganizationService;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The listener as the platform's Spring context builds it, on the platform stand-in's membership
 * handler.
 */
class MatrixAgentMembershipListenerRegistrationTest {

  @Test
  void theListenerRegistersItselfAndHandsADeletedMembershipOver() {
    OrganizationService organizationService = new OrganizationService();
    MatrixAgentPusherService agentPusherService = mock(MatrixAgentPusherService.class);
    try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
      // The test registers instances it still holds, so it can reach the membership handler the
      // listener registered on and verify calls on the mock afterwards.
      context.registerBean(OrganizationService.class, () -> organizationService);
      context.registerBean(MatrixAgentPusherService.class, () -> agentPusherService);
      context.register(MatrixAgentMembershipListener.class);
      context.refresh();

      MembershipHandler membershipHandler = organizationService.getMembershipHandler();
      // The membership must exist first, because removeMembership tells its listeners only when it
      // really removed one, so a bare removal would call no listener.
      membershipHandler.addMembership("lea", "/platform/agents");
      membershipHandler.removeMembership("lea", "/platform/agents");

      verify(agentPusherService).onMembershipDeleted("lea", "/platform/agents");
    }
  }
}
