// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.social.core.space.spi;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.exoplatform.social.core.space.model.Space;

/** The spaces and their members, in memory. */
public class SpaceService {

  private final Map<String, Space>       spaces  = new ConcurrentHashMap<>();

  private final Map<String, Set<String>> members = new ConcurrentHashMap<>();

  public void addSpace(Space space, Set<String> spaceMembers) {
    spaces.put(space.getId(), space);
    members.put(space.getId(), Set.copyOf(spaceMembers));
  }

  public Space getSpaceById(long spaceId) {
    return spaces.get(String.valueOf(spaceId));
  }

  public boolean isMember(Space space, String userName) {
    return members.getOrDefault(space.getId(), Set.of()).contains(userName);
  }
}
