// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.organization;

/** A user's membership of a group. */
public class Membership {

  private final String userName;

  private final String groupId;

  public Membership(String userName, String groupId) {
    this.userName = userName;
    this.groupId = groupId;
  }

  public String getUserName() {
    return userName;
  }

  public String getGroupId() {
    return groupId;
  }
}
