package ru.talrilin.messenger.testing

import com.facebook.jni.HybridData
import com.facebook.react.runtime.hermes.HermesInstance
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Test-only: Hermes is a native (bionic) library; hand out a JSRuntimeFactory with no native peer. */
@Implements(HermesInstance::class)
class ShadowHermesInstance {
  companion object {
    @JvmStatic @Implementation
    protected fun initHybrid(allocInOldGenBeforeTTI: Boolean): HybridData = HybridData()
  }
}
