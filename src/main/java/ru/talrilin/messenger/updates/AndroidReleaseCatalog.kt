/*
 * Immutable record of one Android release, with per-source channel data keyed by UpdateSource.
 */
package ru.talrilin.messenger.updates

data class AndroidReleaseCatalog(
    val packageName: String,
    val versionName: String,
    val versionCode: Long,
    val minimumSupportedVersionCode: Long,
    val critical: Boolean,
    val publishedAt: Long,
    val channels: Map<UpdateSource, CatalogChannel>,
)
