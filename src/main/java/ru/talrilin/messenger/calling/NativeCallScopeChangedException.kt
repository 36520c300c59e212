/*
 * Exception type carrying the fixed message that the call account changed.
 */
package ru.talrilin.messenger.calling

internal class NativeCallScopeChangedException : IllegalStateException("Call account changed")
