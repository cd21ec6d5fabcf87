package io.melbetro.chat.listeners;

import io.melbetro.chat.service.MatrixAgentPusherService;

import jakarta.annotation.PostConstruct;

import org.exoplatform.services.organization.Membership;
import org.exoplatform.services.organization.MembershipEventListener;
import org.exoplatform.services.organization.OrganizationService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Keeps the digital workers' chat pushers aligned with their memberships: when
 * a membership is deleted, the agent pusher service is notified of it.
 */
@Component
public class MatrixAgentMembershipListener extends MembershipEventListener {

  @Autowired
  private OrganizationService       organizationService;

  @Autowired
  private MatrixAgentPusherService  agentPusherService;

  @PostConstruct
  public void init() {
    // The listener registers itself once injection is done. Without this registration, postDelete
    // is never called.
    organizationService.getMembershipHandler().addMembershipEventListener(this);
  }

  @Override
  public void postDelete(Membership membership) {
    // Only deletions are forwarded. Other membership events keep the base listener's behavior.
    agentPusherService.onMembershipDeleted(membership.getUserName(), membership.getGroupId());
  }

}
