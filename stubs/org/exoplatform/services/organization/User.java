// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.organization;

public class User {

  private final String  userName;

  private final boolean enabled;

  public User(String userName, boolean enabled) {
    this.userName = userName;
    this.enabled = enabled;
  }

  public String getUserName() {
    return userName;
  }

  public boolean isEnabled() {
    return enabled;
  }
}
