// Stand-in for the RuStore SDK's Task (ru.rustore.sdk.core.tasks), which is served by no reachable
// registry. A task here is already finished, with either a result or an error, when it is handed
// out; each listener added runs at once on the caller's thread.
package ru.rustore.sdk.core.tasks

class Task<T> internal constructor(private val result: Result<T>) {
  fun addOnSuccessListener(listener: (T) -> Unit): Task<T> {
    result.onSuccess(listener)
    return this
  }

  fun addOnFailureListener(listener: (Throwable) -> Unit): Task<T> {
    result.onFailure(listener)
    return this
  }
}
