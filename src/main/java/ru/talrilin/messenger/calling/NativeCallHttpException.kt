/*
 * Reports a call HTTP request that failed, keeping its numeric status code.
 */
package ru.talrilin.messenger.calling

import java.io.IOException

class NativeCallHttpException(val status: Int) : IOException("Native call HTTP $status")
