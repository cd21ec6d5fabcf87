// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package io.melbetro.social.core.identity.plugin;

/** An account kind, such as the digital workers: the accounts of its group are of this kind. */
public class AccountKindPlugin {

  private final String kind;

  private final String groupId;

  public AccountKindPlugin(String kind, String groupId) {
    this.kind = kind;
    this.groupId = groupId;
  }

  public String getKind() {
    return kind;
  }

  public String getGroupId() {
    return groupId;
  }
}
