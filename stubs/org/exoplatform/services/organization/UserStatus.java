// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.organization;

public enum UserStatus {
  ANY
}
