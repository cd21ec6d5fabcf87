// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.social.core.manager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.social.core.identity.model.Identity;
import org.exoplatform.social.core.identity.model.Profile;

/** The users' identities with their profiles, in memory. */
public class IdentityManager {

  private final Map<String, Identity> identities = new ConcurrentHashMap<>();

  public Identity getOrCreateUserIdentity(String userName) {
    return identities.computeIfAbsent(userName, name -> {
      Identity identity = new Identity(name);
      identity.setProfile(new Profile(identity));
      return identity;
    });
  }
}
