// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.organization;

public class OrganizationService {

  private final MembershipHandler membershipHandler = new MembershipHandler();

  private final UserHandler       userHandler       = new UserHandler(membershipHandler);

  public UserHandler getUserHandler() {
    return userHandler;
  }

  public MembershipHandler getMembershipHandler() {
    return membershipHandler;
  }
}
