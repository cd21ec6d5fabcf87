// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.social.core.identity.model;

public class Identity {

  private final String remoteId;

  private Profile      profile;

  public Identity(String remoteId) {
    this.remoteId = remoteId;
  }

  public String getRemoteId() {
    return remoteId;
  }

  public Profile getProfile() {
    return profile;
  }

  public void setProfile(Profile profile) {
    this.profile = profile;
  }
}
