// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.organization;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.commons.utils.ListAccess;

/** The users, in memory. */
public class UserHandler {

  private final Map<String, User>  users = new ConcurrentHashMap<>();

  private final MembershipHandler membershipHandler;

  UserHandler(MembershipHandler membershipHandler) {
    this.membershipHandler = membershipHandler;
  }

  public void addUser(User user) {
    users.put(user.getUserName(), user);
  }

  /** Whatever its status, the user of this name, or null. */
  public User findUserByName(String userName, UserStatus status) throws Exception {
    return users.get(userName);
  }

  public ListAccess<User> findUsersByGroupId(String groupId) throws Exception {
    User[] members = membershipHandler.memberships.stream()
                                                  .filter(membership -> membership.getGroupId().equals(groupId))
                                                  .map(membership -> users.get(membership.getUserName()))
                                                  .filter(Objects::nonNull)
                                                  .distinct()
                                                  .toArray(User[]::new);
    return new ListAccess<>() {
      @Override
      public User[] load(int index, int length) {
        return Arrays.copyOfRange(members, index, index + length);
      }

      @Override
      public int getSize() {
        return members.length;
      }
    };
  }
}
