// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.organization;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The memberships, in memory. */
public class MembershipHandler {

  final List<Membership>                memberships = new CopyOnWriteArrayList<>();

  private final List<MembershipEventListener> listeners   = new CopyOnWriteArrayList<>();

  public void addMembershipEventListener(MembershipEventListener listener) {
    listeners.add(listener);
  }

  public void addMembership(String userName, String groupId) {
    memberships.add(new Membership(userName, groupId));
  }

  /**
   * Removes the membership, then tells every registered listener of it.
   *
   * @return false when there was no such membership
   */
  public boolean removeMembership(String userName, String groupId) {
    Membership removed = memberships.stream()
                                    .filter(membership -> membership.getUserName().equals(userName)
                                        && membership.getGroupId().equals(groupId))
                                    .findFirst()
                                    .orElse(null);
    if (removed == null || !memberships.remove(removed)) {
      return false;
    }
    listeners.forEach(listener -> listener.postDelete(removed));
    return true;
  }
}
