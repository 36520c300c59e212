@file:JvmName("NativeCallSessionManagerKt")

package ru.talrilin.messenger.calling

/**
 * Null counts as false.
 */
private fun Boolean?.orFalse(): Boolean = this == true
