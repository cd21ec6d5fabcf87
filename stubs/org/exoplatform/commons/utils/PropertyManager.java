// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.commons.utils;

/** The platform's settings, kept as Java system properties. */
public class PropertyManager {

  private PropertyManager() {
  }

  public static String getProperty(String name) {
    return System.getProperty(name);
  }

  public static void setProperty(String name, String value) {
    System.setProperty(name, value);
  }
}
