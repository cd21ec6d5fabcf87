// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.commons.utils;

public class CommonsUtils {

  private CommonsUtils() {
  }

  /** The platform's base url, from the {@code melbetro.base.url} setting. */
  public static String getCurrentDomain() {
    return PropertyManager.getProperty("melbetro.base.url");
  }
}
