// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.social.core.identity.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Profile {

  private final Identity            identity;

  private final Map<String, Object> properties = new ConcurrentHashMap<>();

  public Profile(Identity identity) {
    this.identity = identity;
  }

  public void setProperty(String name, Object value) {
    properties.put(name, value);
  }

  public Object getProperty(String name) {
    return properties.get(name);
  }
}
