/*
 * Integration tests in the Matrix test container check the membership listener against the real
 * organization service, with the pusher service mocked. One test reads the handler's listener list
 * by reflection to prove matrix's listener follows core's MembershipUpdateListener. Another links
 * a real membership, removes it with broadcast, and inside the stubbed onMembershipDeleted reads
 * the memberships from a second thread with its own request lifecycle; an empty read proves the
 * delete was committed before the listener ran. The third calls postDelete directly on an
 * in-memory membership and checks that the listener only forwards it.
 */
package io.melbetro.chat.listeners;

import io.melbetro.chat.MatrixBaseTest;
import io.melbetro.chat.service.MatrixAgentPusherService;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.exoplatform.container.ExoContainer;
import org.exoplatform.container.ExoContainerContext;
import org.exoplatform.container.component.RequestLifeCycle;
import org.exoplatform.services.organization.Group;
import org.exoplatform.services.organization.Membership;
import org.exoplatform.services.organization.MembershipHandler;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.services.organization.impl.MembershipImpl;
import org.exoplatform.services.organization.impl.MembershipUpdateListener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * Checks that the listener runs after core's membership listener, once the
 * delete is committed, and hands every deleted membership to the pusher
 * service.
 */
class MatrixAgentMembershipListenerTest extends MatrixBaseTest { // NOSONAR

  /**
   * This user must already exist in the test container, since it is looked up by name and linked
   * rather than created.
   */
  private static final String    LOGIN       = "raul";

  @Autowired
  private OrganizationService       organizationService;

  @Autowired
  private MatrixAgentMembershipListener membershipListener;

  /**
   * One extra thread gives the reads a request lifecycle apart from the test's, so they see only
   * what has been committed.
   */
  private final ExecutorService     otherThread = Executors.newSingleThreadExecutor();

  @AfterEach
  void stopOtherThread() {
    // Interrupts any read still pending, so the thread never outlives the test.
    otherThread.shutdownNow();
  }

  @Test
  void registeredAfterCoresMembershipUpdateListener() throws Exception {
    List<Object> listeners = membershipListeners(organizationService.getMembershipHandler());
    Assertions.assertNotNull(listeners);
    // Core's listener is found by type because its instance is not injected here, while matrix's
    // is found by equality with the injected bean.
    int coreIndex = indexOf(listeners, MembershipUpdateListener.class);
    int matrixIndex = listeners.indexOf(membershipListener);
    Assertions.assertTrue(coreIndex >= 0, "core's MembershipUpdateListener is registered in the test container: "
        + listeners);
    Assertions.assertTrue(matrixIndex > coreIndex, "matrix's listener runs after core's: " + listeners);

    Assertions.assertTrue(MatrixAgentMembershipListener.class.getMethod("init")
                                                             .isAnnotationPresent(PostConstruct.class),
                          "registration is the Spring lifecycle's: without @PostConstruct the listener is never added");
  }

  @Test
  void leavingTheKindIsCommittedWhenMatrixsListenerRuns() throws Exception { // NOSONAR
    MembershipHandler membershipHandler = organizationService.getMembershipHandler();
    Group group = workersGroup();
    User user = organizationService.getUserHandler().findUserByName(LOGIN);
    membershipHandler.linkMembership(user, group,
                                     organizationService.getMembershipTypeHandler()
                                                        .findMembershipType("member"),
                                     true);

    // Prove the probe can observe a commit from another thread before
    // trusting its reading below.
    ExoContainer container = ExoContainerContext.getCurrentContainer();
    // Without this check, an empty read later could only mean that the other thread cannot see the
    // group at all.
    Assertions.assertFalse(readFromOtherThread(container).isEmpty(), "the probe sees a committed membership from another thread");

    AtomicReference<Collection<Membership>> seenByTheTurnThread = new AtomicReference<>();
    // The stub runs while removeMembership is still executing, and it blocks on the other thread's
    // result, so the reading matches the moment the listener calls the service.
    Mockito.doAnswer(invocation -> {
      seenByTheTurnThread.set(readFromOtherThread(container));
      return null;
    }).when(agentPusherService).onMembershipDeleted(LOGIN, "/matrix-test-workers");
    Mockito.clearInvocations(agentPusherService); // Ignore earlier calls

    // true broadcasts the removal to the listeners.
    Membership membership = membershipHandler.findMembershipByUserGroupAndType(LOGIN, "/matrix-test-workers", "member");
    // The stubbed answer above runs inside this call.
    membershipHandler.removeMembership(membership.getId(), true);

    // Verify the delegation to the pusher service
    Mockito.verify(agentPusherService).onMembershipDeleted(LOGIN, "/matrix-test-workers");

    // Verify the committed reading from another thread
    Assertions.assertNotNull(seenByTheTurnThread.get());
    // A non-empty reading would mean the listener ran while the delete was still uncommitted for
    // other threads.
    Assertions.assertTrue(seenByTheTurnThread.get().isEmpty(), "matrix's listener runs after the delete is committed");
  }

  @Test
  void everyDeletedMembershipIsHandedToThePusherService() {
    Mockito.clearInvocations(agentPusherService); // Ignore earlier calls
    // The membership is built in memory and never stored; calling postDelete directly bypasses the
    // handler and any transaction.
    MembershipImpl membership = new MembershipImpl();
    membership.setUserName(LOGIN);
    membership.setGroupId("/platform/users");
    membershipListener.postDelete(membership);
    // Verify the deletion is handed over
    Mockito.verify(agentPusherService).onMembershipDeleted(LOGIN, "/platform/users");
    // The listener must not enqueue anything itself; it only hands the deletion to the service.
    Mockito.verify(agentPusherService, Mockito.never()).enqueueLeftKind(ArgumentMatchers.anyString());
  }

  /**
   * The group is created only when absent, so repeated runs in the same container reuse it.
   */
  private Group workersGroup() throws Exception {
    Group group = organizationService.getGroupHandler().findGroupById("/matrix-test-workers");
    if (group == null) {
      group = organizationService.getGroupHandler().createGroupInstance();
      // The name drops the leading slash, and addChild with a null parent makes the group
      // top-level, giving the id /matrix-test-workers.
      group.setGroupName("/matrix-test-workers".substring(1));
      group.setLabel("Matrix test workers");
      organizationService.getGroupHandler().addChild(null, group, true);
      group = organizationService.getGroupHandler().findGroupById("/matrix-test-workers");
    }
    Assertions.assertEquals("/matrix-test-workers", group.getId());
    return group;
  }

  private Collection<Membership> readFromOtherThread(ExoContainer container) throws Exception {
    return otherThread.submit(() -> {
      // The executor thread has no current container of its own, so the test's container is set
      // before the lookup.
      ExoContainerContext.setCurrentContainer(container);
      RequestLifeCycle.begin(container);
      try {
        return organizationService.getMembershipHandler()
                                  .findMembershipsByUserAndGroup(LOGIN, "/matrix-test-workers");
      } finally {
        // Ending the lifecycle in finally keeps a failed lookup from leaving it open on the reused
        // thread.
        RequestLifeCycle.end();
      }
    }).get();
  }

  @SuppressWarnings("unchecked")
  private List<Object> membershipListeners(MembershipHandler handler) {
    // Each known handler implementation keeps its listeners under one of these field names,
    // spelled as they stand, and getField throws IllegalArgumentException when the field is
    // absent.
    for (String field : List.of("membershiptListeners", "listeners_")) {
      try {
        return (List<Object>) ReflectionTestUtils.getField(handler,
                                                           field);
      } catch (IllegalArgumentException e) {
        // Not this implementation; try the next known field name.
      }
    }
    throw new IllegalStateException("Unknown membership handler " + handler.getClass());
  }

  /**
   * Returns the index of the first instance of the type, or -1 when there is none, which the
   * caller's assertion then reports along with the list.
   */
  private int indexOf(List<Object> listeners, Class<?> type) {
    for (int i = 0; i < listeners.size(); i++) {
      if (type.isInstance(listeners.get(i))) {
        return i;
      }
    }
    return -1;
  }

}
