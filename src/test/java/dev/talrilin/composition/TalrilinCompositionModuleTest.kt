/*
 * Exercises the TalrilinComposition module's cleanupRemovedNamespaces call against real
 * directories under noBackupFilesDir and AES keys in the Android keystore. The test first builds
 * plugin directories, a stray file and keystore aliases. It then checks that an inventory not
 * matching the module's own inventoryJson constant is rejected with nothing deleted. Finally it
 * passes the real inventory and checks exactly which directories and aliases survive.
 */
package dev.talrilin.composition

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import expo.modules.kotlin.ModuleRegistry
import java.io.File
import java.security.KeyStore
import java.util.Collections
import javax.crypto.KeyGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host

@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class TalrilinCompositionModuleTest {
  /**
   * Creates a 256-bit AES encrypt/decrypt key under the alias, so the cleanup has keystore entries
   * to find.
   */
  private fun key(alias: String) {
    KeyGenerator.getInstance("AES", "AndroidKeyStore").apply {
      init(KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT).setKeySize(256).build())
    }.generateKey()
  }

  /**
   * Collects every keystore alias into a set, so the enumeration order does not matter.
   */
  private fun aliases() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.aliases().let { Collections.list(it).toSet() }

  @Test
  fun cleanupRemovesOnlyDroppedPluginNamespacesAndTheirKeys() {
    val app = Host().start().app
    // The app's ExpoModulesPackage registered it.
    val name = "TalrilinComposition"
    val inventory = ModuleRegistry.constants(name)["inventoryJson"] as String
    val root = File(app.noBackupFilesDir, "talrilin-plugin-data")
    // Each directory gets a data file, so a removal has to delete non-empty directories.
    val dirs = listOf("calendar", "old-notes", "Legacy", "x").map { File(root, it).apply { mkdirs(); File(this, "data").writeText("1") } }
    // A plain file named like a namespace checks that the cleanup removes only directories.
    File(root, "stale").writeText("not a directory")
    listOf("talrilin.plugins.old-notes.v1.a", "talrilin.plugins.old-notes.v2.b", "talrilin.plugins.calendar.v1.a").forEach(::key)

    // An empty JSON object as the inventory must throw IllegalArgumentException before any
    // directory is touched, as the next two asserts confirm.
    val mismatch = runCatching { ModuleRegistry.callAsync(name, "cleanupRemovedNamespaces", listOf("{}")) }.exceptionOrNull()
    assertEquals("Composition mismatch", (mismatch as IllegalArgumentException).message)
    assertTrue(dirs.all { it.isDirectory })

    assertEquals(listOf("calendar", "photo", "disk"), ModuleRegistry.callAsync(name, "cleanupRemovedNamespaces", listOf(inventory)))
    // Expected result per directory: calendar kept, old-notes removed, Legacy and x kept.
    assertEquals(listOf(true, false, true, true), dirs.map { it.isDirectory })
    assertTrue(File(root, "stale").isFile)
    // Of the two old-notes keys, only the v1 alias is removed; the v2 alias and the calendar key
    // remain.
    assertEquals(setOf("talrilin.plugins.old-notes.v2.b", "talrilin.plugins.calendar.v1.a"), aliases().filter { it.startsWith("talrilin.plugins.") }.toSet())
    assertFalse(File(root, "old-notes").exists())
  }
}
