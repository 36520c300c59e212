/*
 * Fetches signed release metadata over HTTPS on a background pool and turns it into a release
 * catalog or a direct-download manifest. Each load first calls fetchAndVerifyEnvelope, which
 * checks an ECDSA P-256 signature over the envelope payload against the embedded public key. Only
 * after that check passes is the payload JSON parsed, with strict checks on each field. Any
 * exception from the URL checks, the network, verification or parsing reaches the callback as a
 * failed Result, and the callback runs on a pool thread.
 */
package ru.talrilin.messenger.updates

import android.util.Base64
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.Instant
import java.util.Locale
import java.util.concurrent.Executors
import org.json.JSONObject

internal object SignedReleaseMetadata {
    private const val CONNECT_TIMEOUT_MS = 10_000
    private const val READ_TIMEOUT_MS = 15_000
    private const val UPDATE_CATALOG_URL = "https://updates.example/downloads/android-release-catalog.v2.json"
    private const val UPDATE_PUBLIC_KEY =
        "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXULK5WNrpzUTRV/+DgrbrN1NiIDzQgAFchP5gc2mmRmo/j8Fq37QDZamOCl1ops5S9sR7Ot4bXcd4jHghtyTZQ=="
    private const val DIRECT_SIGNING_CERTIFICATE_SHA256 =
        "e475b3079187d559c79f4c085f699c69a38528fc426bf35388a4f722916e9220"
    /**
     * A cached pool starts threads as needed and reuses idle ones, so concurrent loads do not wait
     * for each other.
     */
    private val executor = Executors.newCachedThreadPool()

    fun loadCatalog(callback: (Result<AndroidReleaseCatalog>) -> Unit) {
        executor.execute {
            // runCatching wraps fetch, verification and parsing, so every thrown exception,
            // including those from require, becomes Result.failure instead of escaping the pool
            // thread.
            val result = runCatching {
                parseCatalog(
                    JSONObject(
                        fetchAndVerifyEnvelope(
                            requireHttps(UPDATE_CATALOG_URL).toString(),
                        ),
                    ),
                )
            }
            callback(result)
        }
    }

    fun loadDirectManifest(
        url: String,
        catalogUrl: String,
        callback: (Result<DirectReleaseManifest>) -> Unit,
    ) {
        executor.execute {
            val result = runCatching {
                val manifestUri = requireHttps(url)
                val authorityUri = requireHttps(catalogUrl)
                // Compared case-insensitively, so hosts differing only in letter case pass.
                // parseDirectManifest then ties the APK host to the manifest host, so catalog,
                // manifest and APK all share one host.
                require(manifestUri.host.equals(authorityUri.host, ignoreCase = true)) {
                    "Direct manifest host is not authorized"
                }
                parseDirectManifest(
                    JSONObject(
                        fetchAndVerifyEnvelope(manifestUri.toString()),
                    ),
                    manifestUri,
                )
            }
            callback(result)
        }
    }

    /**
     * Returns the payload text only after the HTTP status, envelope version, algorithm name and
     * signature have all passed their checks.
     */
    private fun fetchAndVerifyEnvelope(url: String): String {
        require(UPDATE_PUBLIC_KEY.isNotBlank()) { "Update public key is not configured" }
        val connection = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = CONNECT_TIMEOUT_MS
            readTimeout = READ_TIMEOUT_MS
            // With redirects off, a 3xx response fails the 2xx check below instead of being
            // fetched from the redirect target.
            instanceFollowRedirects = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-cache")
        }
        return try {
            require(connection.responseCode in 200..299) {
                "Metadata returned HTTP ${connection.responseCode}"
            }
            // The whole body is read into memory because the signature covers the full payload.
            val envelope = connection.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(envelope)
            require(json.getInt("schemaVersion") == 2) { "Unsupported signed-envelope version" }
            require(json.getString("algorithm") == "ECDSA_P256_SHA256") {
                "Unsupported signature algorithm"
            }
            // The signature is checked over the raw decoded payload bytes, before the payload is
            // parsed as JSON.
            val payload = decodeBase64(json.getString("payload"))
            val signature = decodeBase64(json.getString("signature"))
            // The embedded key is DER-encoded X.509 SubjectPublicKeyInfo, the form
            // X509EncodedKeySpec expects.
            val publicKey = KeyFactory.getInstance("EC").generatePublic(
                X509EncodedKeySpec(decodeBase64(UPDATE_PUBLIC_KEY)),
            )
            val verifier = Signature.getInstance("SHA256withECDSA").apply {
                initVerify(publicKey)
                update(payload)
            }
            // SHA256withECDSA in the Java security API expects a DER-encoded signature, so raw
            // r||s bytes fail here.
            require(verifier.verify(signature)) { "Metadata signature is invalid" }
            String(payload, Charsets.UTF_8)
        } finally {
            // Runs on success and on every failure path, so the connection is always released.
            connection.disconnect()
        }
    }

    private fun parseCatalog(json: JSONObject): AndroidReleaseCatalog {
        require(json.getString("packageName") == "ru.talrilin.messenger") { "Catalog package is invalid" }
        val channels = json.getJSONObject("channels")
        // The channels map always has exactly three entries. A missing channel object or field
        // makes getJSONObject or getString throw, which fails the whole catalog.
        return AndroidReleaseCatalog(
            packageName = json.getString("packageName"),
            versionName = json.getString("versionName"),
            versionCode = positiveLong(json, "versionCode"),
            minimumSupportedVersionCode = positiveLong(json, "minimumSupportedVersionCode"),
            critical = json.getBoolean("critical"),
            publishedAt = Instant.parse(json.getString("publishedAt")).toEpochMilli(),
            channels = mapOf(
                parseChannel(channels, UpdateSource.PLAY, "listingUrl"),
                parseChannel(channels, UpdateSource.RUSTORE, "listingUrl"),
                parseChannel(channels, UpdateSource.DIRECT, "manifestUrl"),
            ),
        )
    }

    /**
     * Each source's object is looked up by its wireName. The URL key differs per source: store
     * channels use listingUrl and direct uses manifestUri, and each URL must pass requireHttps.
     */
    private fun parseChannel(
        channels: JSONObject,
        source: UpdateSource,
        key: String,
    ): Pair<UpdateSource, CatalogChannel> {
        val channel = channels.getJSONObject(source.wireName)
        return source to CatalogChannel(
            published = channel.getBoolean("published"),
            url = requireHttps(channel.getString(key)).toString(),
        )
    }

    private fun parseDirectManifest(json: JSONObject, manifestUri: URI): DirectReleaseManifest {
        require(json.getString("packageName") == "ru.talrilin.messenger") { "Direct manifest package is invalid" }
        require(json.getString("channel") == "direct") { "Direct manifest channel is invalid" }
        val downloadUri = requireHttps(json.getString("downloadUrl"))
        require(downloadUri.host.equals(manifestUri.host, ignoreCase = true)) {
            "APK host is not authorized"
        }
        val apkSha256 = normalizeSha256(json.getString("apkSha256"))
        // apkSha256 is only checked for format here, while the signing certificate digest must
        // also equal the embedded constant after both sides are normalized.
        val signingCertificateSha256 = normalizeSha256(json.getString("signingCertificateSha256"))
        require(DIRECT_SIGNING_CERTIFICATE_SHA256.isNotBlank()) {
            "Signing certificate is not configured"
        }
        require(
            signingCertificateSha256 ==
                normalizeSha256(DIRECT_SIGNING_CERTIFICATE_SHA256),
        ) { "Direct manifest signing certificate is not canonical" }
        return DirectReleaseManifest(
            packageName = json.getString("packageName"),
            versionName = json.getString("versionName"),
            versionCode = positiveLong(json, "versionCode"),
            minimumSupportedVersionCode = positiveLong(json, "minimumSupportedVersionCode"),
            mandatory = json.getBoolean("mandatory"),
            downloadUrl = downloadUri.toString(),
            size = positiveLong(json, "size"),
            apkSha256 = apkSha256,
            signingCertificateSha256 = signingCertificateSha256,
            publishedAt = Instant.parse(json.getString("publishedAt")).toEpochMilli(),
        )
    }

    /**
     * Zero or negative values throw. For example, versionCode 0 fails with "versionCode must be
     * positive".
     */
    private fun positiveLong(json: JSONObject, name: String): Long {
        val value = json.getLong(name)
        require(value > 0L) { "$name must be positive" }
        return value
    }

    private fun requireHttps(value: String): URI {
        val uri = URI(value.trim())
        require(uri.scheme.equals("https", ignoreCase = true) && !uri.host.isNullOrBlank()) {
            "HTTPS URL required"
        }
        return uri
    }

    private fun normalizeSha256(value: String): String {
        // Accepts colon-separated and uppercase forms. "AB:CD:…" covering 32 bytes becomes 64
        // lowercase hex characters, and any other length or character throws.
        val digest = value.replace(":", "").lowercase(Locale.ROOT)
        require(digest.matches(Regex("[a-f0-9]{64}"))) { "Invalid SHA-256 digest" }
        return digest
    }

    private fun decodeBase64(value: String): ByteArray {
        return try {
            // Tries the URL-safe alphabet without padding first and falls back to the standard
            // decoder only when this one throws IllegalArgumentException.
            Base64.decode(value, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
        } catch (_: IllegalArgumentException) {
            Base64.decode(value, Base64.DEFAULT)
        }
    }
}
