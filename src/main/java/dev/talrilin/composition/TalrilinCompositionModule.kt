/*
 * Gives JavaScript a fixed JSON inventory of composed plugins as a constant. One async call
 * deletes the stored data and keystore keys of any other plugin namespace. The caller must pass
 * back the exact inventory string, and the call returns the composed plugin names. Each directory
 * under the no-backup folder is checked, and for each one that is removed, its key aliases are
 * deleted before its files.
 */
package dev.talrilin.composition

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.security.KeyStore
import java.util.Collections
import org.json.JSONObject

class TalrilinCompositionModule : Module() {
  private val inventoryJson = """{"schema":1,"profile":"calendar-photo-disk-release","platform":"android","variant":"release","plugins":["calendar","photo","disk"],"sdkVersion":"0.1.0-beta.3","hostVersion":"0.1.0-beta.4","packages":[{"name":"@talrilin/mobile-plugin-api","version":"0.1.0-beta.3","integrity":"sha512-bxI1MOqorndc751Zud9C2kqpClDG6oQPd1WMYwcaFXU1CAd+txHMHt0JGnE3xkdghGn8Eu+IDPrDI/Eieb6VBA=="},{"name":"@talrilin/mobile-plugin-host","version":"0.1.0-beta.4","integrity":"sha512-oyBaUDbRCHGQXYyTkbKg8WRNhsdkVjfm9UICAAN7t+aSgQIO+G9j4RdZ7aWVVYERIirkMlHEKPw5c7faasMyfw=="},{"name":"@talrilin/plugin-calendar","version":"0.1.0-beta.8","integrity":"sha512-RW/ZfHNl/Lfg5wQLfYtsF8llEpxzyyEVh5KQ9679GVEE1mZqXEApFhUqs/KGDrdvu2RjTk0VXKJNr7rZYgVGJg=="},{"name":"@talrilin/plugin-photo","version":"0.1.0-beta.1","integrity":"sha512-1Z1+4HWArONlSr5SSekkEy8NUfbme31YtV+NhRkG1qc/E/3rD16dfozB4OrtRf0TSYYqrLkk3cyFgT5mhwfLcA=="},{"name":"@talrilin/plugin-disk","version":"0.1.0-beta.1","integrity":"sha512-iHTzg594X5YCGhB1T0XjB6rkLiHBa7bkDyE4cj/N19tAxyC8bW4mL6j3B+jL+jA51kcxHVhIECZdEavzKccDLg=="}],"nativeFingerprint":"09c1a7ae8e46ba602c9a04dac5c33a24e309bd633a95c4afb116bb15c84b6d4e"}"""

  override fun definition() = ModuleDefinition {
    Name("TalrilinComposition")
    Constants("inventoryJson" to inventoryJson)
    // Deletes data directories and keystore entries of plugins no longer in the composition.
    AsyncFunction("cleanupRemovedNamespaces") { composition: String ->
      if (composition != inventoryJson) throw IllegalArgumentException("Composition mismatch")
      val plugins = JSONObject(inventoryJson).getJSONArray("plugins")
      val composed = (0 until plugins.length()).map(plugins::getString)
      val context = appContext.reactContext ?: throw IllegalStateException("Context unavailable")
      val root = File(context.noBackupFilesDir, "talrilin-plugin-data")
      // The keystore must be loaded before its aliases can be listed or its entries deleted.
      val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
      // listFiles gives null when the folder is missing or unreadable; orEmpty turns that into no
      // work, and the plugin names are still returned.
      for (namespace in root.listFiles().orEmpty()) {
        val name = namespace.name
        // Skipped entries include names that are not lowercase, or not letter-first with at least
        // two characters (so "a" or "Notes" stay), composed names such as "photo", plain files,
        // and entries whose canonical parent is not the root, such as links leading elsewhere.
        if (!name.matches(Regex("^[a-z][a-z0-9-]+$")) || composed.contains(name) || !namespace.isDirectory || namespace.canonicalFile.parentFile != root.canonicalFile) continue
        Collections.list(keyStore.aliases()).filter { it.startsWith("talrilin.plugins.$name.v1.") }.forEach { keyStore.deleteEntry(it) }
        // Keys are removed first; a failed deletion throws here, and later namespaces in the loop
        // are left untouched.
        if (!namespace.deleteRecursively()) throw IllegalStateException("Namespace deletion failed")
      }
      composed
    }
  }
}
