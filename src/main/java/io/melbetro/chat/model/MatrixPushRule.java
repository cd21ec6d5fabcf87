package io.melbetro.chat.model;

/**
 * A push rule of a Matrix account.
 *
 * @param kind the rule kind: override, content, room, sender or underride
 * @param ruleId the rule id
 * @param enabled whether the rule applies
 * @param notifying whether its actions notify
 */
public record MatrixPushRule(String kind, String ruleId, boolean enabled, boolean notifying) {

  /**
   * The ids starting with a dot are reserved to the server default rules.
   */
  public boolean isServerDefault() {
    return ruleId != null && ruleId.startsWith(".");
  }
}
