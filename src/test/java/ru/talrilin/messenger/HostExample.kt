package ru.talrilin.messenger

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.experimental.LazyApplication
import ru.talrilin.messenger.testing.Host
import java.io.File

/**
 * The host example: starts the app and MainActivity under Robolectric, prints the registered modules and view
 * managers, then runs the steps of -Dsteps=FILE (see README).
 */
@RunWith(RobolectricTestRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
class HostExample {
  @Test
  fun run() {
    val host = Host(::println).start()
    host.activity(JSONObject())
    println("modules: ${host.moduleNames.joinToString()}")
    println("view managers: ${host.viewManagers.joinToString { it.name }}")
    System.getProperty("steps")?.takeIf { it.isNotBlank() }?.let { host.run(JSONArray(File(it).readText())) }
  }
}
