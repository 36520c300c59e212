@file:JvmName("NativeCallDiagnosticJournalKt")

package ru.talrilin.messenger.calling

fun postDurableCallDiagnostic(send: () -> Unit) {
  try {
    send()
  } catch (error: NativeCallHttpException) {
    // Other client errors are permanent and swallowed. 401, 408, 425, 429 and non-4xx statuses are
    // rethrown.
    if (error.status !in 400..499 || error.status in listOf(401, 408, 425, 429)) throw error
  }
}
