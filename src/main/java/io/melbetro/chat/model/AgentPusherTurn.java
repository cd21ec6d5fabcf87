package io.melbetro.chat.model;

import java.time.Instant;

/**
 * The turn-taking data attached to the chat pusher of an agent.
 *
 * @param leftKind true for the turn built by {@link #leftKindTurn()}
 * @param decidedAt the date the turn was decided, when known
 * @param matrixId the agent's Matrix identity
 */
public record AgentPusherTurn(boolean leftKind, Instant decidedAt, String matrixId) {

  /**
   * Builds a turn that is not the left kind, carrying its decision date and the agent's identity.
   */
  public static AgentPusherTurn desired(Instant decidedAt, String matrixId) {
    return new AgentPusherTurn(false, decidedAt, matrixId);
  }

  public static AgentPusherTurn leftKindTurn() {
    // Both the decision date and the Matrix identity are null.
    return new AgentPusherTurn(true, null, null);
  }

}
