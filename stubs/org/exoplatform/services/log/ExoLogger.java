// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.log;

import org.slf4j.LoggerFactory;

public class ExoLogger {

  private ExoLogger() {
  }

  public static Log getLogger(Class<?> type) {
    return new Log(LoggerFactory.getLogger(type));
  }
}
