/*
 * Groups the app's own native modules and its one view manager into a single ReactPackage, which
 * MainApplication registers with React Native.
 */
package ru.talrilin.messenger

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager
import ru.talrilin.messenger.calling.CallNotificationModule
import ru.talrilin.messenger.calling.MobileSecureSessionModule
import ru.talrilin.messenger.calling.NativeCallSessionModule
import ru.talrilin.messenger.calling.NativeCallViewManager
import ru.talrilin.messenger.push.PushProviderModule
import ru.talrilin.messenger.relay.RelayNativeModule
import ru.talrilin.messenger.share.SharedContentModule

/**
 * Registers the app's calling, relay, push and share modules and the native call view.
 */
class TalrilinAppPackage : ReactPackage {
  /**
   * React Native calls this with the context it is setting up, and each module is built anew with
   * that context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = listOf(
      NativeCallSessionModule(reactContext),
      CallNotificationModule(reactContext),
      MobileSecureSessionModule(reactContext),
      RelayNativeModule(reactContext),
      PushProviderModule(reactContext),
      SharedContentModule(reactContext),
  )

  /**
   * NativeCallViewManager is the only view manager in this package, so the native call view is the
   * only custom view JS gets from it.
   */
  override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> =
      listOf(NativeCallViewManager())
}
