/*
 * Enumerates chat room states, including two transitional in-progress states.
 */
package io.melbetro.chat.entity;

public enum RoomStatus {
  ENABLED, DISABLED, ENABLE_IN_PROGRESS, DISABLED_IN_PROGRESS;
}
