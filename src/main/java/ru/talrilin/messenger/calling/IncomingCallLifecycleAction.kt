/*
 * Three outcomes for an incoming call's lifecycle, including no action.
 */
package ru.talrilin.messenger.calling

enum class IncomingCallLifecycleAction { TERMINATE, RESOLVE_INVITATION, NONE }
