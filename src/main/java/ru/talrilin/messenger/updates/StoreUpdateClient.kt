/*
 * Defines the operations an update source supports: check, begin, complete, optional resume and
 * activity-result handling, and dispose. Results arrive through callbacks, and resume by default
 * reports an empty result.
 */
package ru.talrilin.messenger.updates

interface StoreUpdateClient {
    val source: UpdateSource

    fun check(catalog: AndroidReleaseCatalog?, callback: (UpdateCheckResult) -> Unit)
    fun begin(
        candidate: UpdateCandidate,
        immediate: Boolean,
        allowMetered: Boolean,
        callback: (FailureCategory?) -> Unit,
    )

    fun resume(callback: (UpdateCheckResult) -> Unit) = callback(UpdateCheckResult())
    fun complete(callback: (FailureCategory?) -> Unit)
    fun handleActivityResult(requestCode: Int, resultCode: Int): UpdateCheckResult? = null
    fun dispose() = Unit
}
