/*
 * Lifecycle phases of the active-call service used by the lifecycle policy.
 */
package ru.talrilin.messenger.calling

enum class ActiveCallServicePhase {
  IDLE,
  STARTING,
  FOREGROUND,
  STOPPING,
  DEFERRED,
  FAILED,
}
