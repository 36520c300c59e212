/*
 * Describes an offered update. By default immediate follows critical and downloadSize is null.
 */
package ru.talrilin.messenger.updates

data class UpdateCandidate(
    val source: UpdateSource,
    val versionName: String,
    val versionCode: Long,
    val critical: Boolean,
    val immediate: Boolean = critical,
    val downloadSize: Long? = null,
)
