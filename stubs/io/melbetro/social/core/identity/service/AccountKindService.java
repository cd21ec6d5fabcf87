// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package io.melbetro.social.core.identity.service;

import io.melbetro.social.core.identity.plugin.AccountKindPlugin;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.exoplatform.commons.utils.ListAccess;
import org.exoplatform.services.organization.OrganizationService;
import org.exoplatform.services.organization.User;
import org.exoplatform.social.core.identity.model.Identity;

/** The account kinds, each tied to a group: an account is of the kind of a kind group it is a member of. */
public class AccountKindService {

  private final List<AccountKindPlugin> plugins = new CopyOnWriteArrayList<>();

  private final OrganizationService     organizationService;

  public AccountKindService(OrganizationService organizationService) {
    this.organizationService = organizationService;
  }

  public void addPlugin(AccountKindPlugin plugin) {
    plugins.add(plugin);
  }

  public List<AccountKindPlugin> getPlugins() {
    return List.copyOf(plugins);
  }

  public AccountKindPlugin getPluginByGroup(String groupId) {
    return plugins.stream().filter(plugin -> plugin.getGroupId().equals(groupId)).findFirst().orElse(null);
  }

  /** The kind of a kind group the user is a member of, or null. */
  public String computeAccountKind(String userName) {
    for (AccountKindPlugin plugin : plugins) {
      try {
        ListAccess<User> members = organizationService.getUserHandler().findUsersByGroupId(plugin.getGroupId());
        if (Arrays.stream(members.load(0, members.getSize())).anyMatch(user -> user.getUserName().equals(userName))) {
          return plugin.getKind();
        }
      } catch (Exception e) {
        throw new IllegalStateException("The members of " + plugin.getGroupId() + " cannot be read", e);
      }
    }
    return null;
  }

  /** The kind shown for this identity, null for a person. */
  public String getDisplayedKind(Identity identity) {
    return identity == null ? null : computeAccountKind(identity.getRemoteId());
  }
}
