// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.organization;

/** Told of the membership changes; each event does nothing unless overridden. */
public class MembershipEventListener {

  public void postDelete(Membership membership) {
    // nothing by default
  }
}
