// Stand-in for the platform's API, which cannot be had here: only the members the add-on and the start call.
package org.exoplatform.services.log;

import org.slf4j.Logger;

/** Hands on to SLF4J: {} formats the arguments, and a trailing Throwable is logged with its trace. */
public class Log {

  private final Logger logger;

  Log(Logger logger) {
    this.logger = logger;
  }

  public void debug(String format, Object... args) {
    logger.debug(format, args);
  }

  public void info(String format, Object... args) {
    logger.info(format, args);
  }

  public void warn(String format, Object... args) {
    logger.warn(format, args);
  }

  public void error(String format, Object... args) {
    logger.error(format, args);
  }
}
