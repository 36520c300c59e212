package ru.talrilin.messenger.calling

import android.content.ContentValues
import android.content.Context
import com.facebook.react.internal.featureflags.ReactNativeFeatureFlagsForTests
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.experimental.LazyApplication
import standin.keystore.AndroidKeyStoreStandIn

/**
 * The store the call API signs its requests from: sessions left by the older JS-only app in React Native's
 * AsyncStorage move into the encrypted store, and a session saved for another server is not used.
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class NativeCallRuntimeStoreTest {
  @Test
  fun asyncStorageSessionMovesIntoTheEncryptedStoreAndStaysWithItsServer() {
    AndroidKeyStoreStandIn.install()
    // The app starts React Native, whose feature flags are set up for tests first (as the host does).
    ReactNativeFeatureFlagsForTests.setUp()
    val app = RuntimeEnvironment.getApplication()
    NativeCallRuntimeStore.syncSession(app, null)
    NativeCallRuntimeStore.syncSessionJson(app, null)
    NativeCallRuntimeStore.syncDeviceIdentity(app, null)
    NativeCallRuntimeStore.syncApiBaseUrl(app, "http://127.0.0.1:9/")
    val legacy = JSONObject().put("accessToken", "a-1").put("refreshToken", "r-1").put("user", JSONObject().put("id", "u-alice"))
    app.openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null).use { db ->
      db.execSQL("CREATE TABLE IF NOT EXISTS catalystLocalStorage (key TEXT PRIMARY KEY, value TEXT NOT NULL)")
      for ((key, value) in listOf("talrilin.mobile.session" to legacy.toString(), "talrilin.mobile.device-id" to "dev-legacy")) {
        db.insert("catalystLocalStorage", null, ContentValues().apply { put("key", key); put("value", value) })
      }
    }

    assertEquals(NativeStoredSession("a-1", "r-1", "u-alice"), NativeCallRuntimeStore.readSession(app))
    assertEquals(NativeDeviceIdentity("dev-legacy", "android"), NativeCallRuntimeStore.readDeviceIdentity(app))
    assertEquals("u-alice", JSONObject(NativeCallRuntimeStore.readSessionJson(app)!!).getJSONObject("user").getString("id"))
    // The plaintext session row is gone once the encrypted store holds it; the device id row stays.
    app.openOrCreateDatabase("RKStorage", Context.MODE_PRIVATE, null).use { db ->
      db.rawQuery("SELECT key FROM catalystLocalStorage ORDER BY key", null).use { cursor ->
        assertEquals(listOf("talrilin.mobile.device-id"), generateSequence { if (cursor.moveToNext()) cursor.getString(0) else null }.toList())
      }
    }

    // Tokens refreshed against the stored session are written only while that session is still current.
    val current = NativeStoredSession("a-1", "r-1", "u-alice")
    assertEquals(false, NativeCallRuntimeStore.updateTokensIfCurrent(app, current, "http://other", "a-2", "r-2"))
    assertEquals(true, NativeCallRuntimeStore.updateTokensIfCurrent(app, current, "http://127.0.0.1:9", "a-2", "r-2"))
    assertEquals(false, NativeCallRuntimeStore.updateTokensIfCurrent(app, current, "http://127.0.0.1:9", "a-3", "r-3"))
    assertEquals("a-2", NativeCallRuntimeStore.readSession(app)!!.accessToken)

    NativeCallRuntimeStore.syncSessionJson(app, legacy.put("serverContext", JSONObject().put("origin", "https://elsewhere.example")).toString())
    assertNull(NativeCallRuntimeStore.readSession(app))

    // Signing out drops a session JSON stored without the separate keys, so it is not rebuilt later.
    NativeCallRuntimeStore.syncSession(app, null)
    legacy.remove("serverContext")
    NativeCallRuntimeStore.syncSessionJson(app, legacy.toString())
    NativeCallRuntimeStore.syncSession(app, null)
    assertNull(NativeCallRuntimeStore.readSession(app))
  }
}
