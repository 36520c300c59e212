package ru.talrilin.messenger.testing

import android.content.Context
import com.facebook.soloader.ExternalSoMapping
import com.facebook.soloader.SoLoader
import com.facebook.soloader.nativeloader.NativeLoader
import com.facebook.soloader.nativeloader.NativeLoaderDelegate
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Test-only: React Native's .so files are Android (bionic) binaries and cannot be loaded by a desktop JVM.
 * SoLoader.init() additionally NPEs under Robolectric (ApplicationInfo.nativeLibraryDir is null).
 * This shadow turns library loading into a recorded no-op; any *native method* still throws
 * UnsatisfiedLinkError when it is actually called.
 */
@Implements(SoLoader::class)
class ShadowSoLoader {
  companion object {
    val requested: MutableList<String> = mutableListOf()

    private object NoopDelegate : NativeLoaderDelegate {
      override fun loadLibrary(shortName: String, flags: Int): Boolean { requested += shortName; return true }
      override fun getLibraryPath(libName: String): String? = null
      override fun getSoSourcesVersion(): Int = 0
    }

    @JvmStatic @Implementation
    fun init(context: Context, mapping: ExternalSoMapping?) { NativeLoader.initIfUninitialized(NoopDelegate) }

    @JvmStatic @Implementation
    fun init(context: Context, exopackage: Boolean) { NativeLoader.initIfUninitialized(NoopDelegate) }

    @JvmStatic @Implementation
    fun loadLibrary(shortName: String): Boolean { requested += shortName; return true }

    @JvmStatic @Implementation
    fun isInitialized(): Boolean = true
  }
}
