// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.social.core.space.model;

public class Space {

  private String id;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }
}
