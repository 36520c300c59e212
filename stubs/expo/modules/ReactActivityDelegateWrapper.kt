// Stand-in for Expo's expo.modules.ReactActivityDelegateWrapper (expo npm ships only uncompiled source).
// Hands every call ReactActivity makes on its delegate to the wrapped ReactActivityDelegate.
package expo.modules

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactInstanceManager
import com.facebook.react.ReactNativeHost
import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.core.PermissionListener

/**
 * This stub only forwards each call. Expo's wrapper also uses isNewArchitectureEnabled, which is
 * ignored here, and calls the lifecycle listeners of Expo packages around delegate calls.
 */
class ReactActivityDelegateWrapper(
    activity: ReactActivity,
    @Suppress("UNUSED_PARAMETER") isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, null) {

  // Protected members of the wrapped delegate are reached by reflection, since this class sits in
  // another package.
  private fun <T> invokeDelegate(name: String, types: Array<Class<*>>, vararg args: Any?): T {
    val method = ReactActivityDelegate::class.java.getDeclaredMethod(name, *types)
    method.isAccessible = true
    @Suppress("UNCHECKED_CAST")
    return method.invoke(delegate, *args) as T
  }

  override fun getMainComponentName(): String? = delegate.mainComponentName

  override fun getReactHost(): ReactHost? = delegate.reactHost

  override fun getReactInstanceManager(): ReactInstanceManager = delegate.reactInstanceManager

  override fun getCurrentReactContext(): ReactContext? = delegate.currentReactContext

  override fun getReactNativeHost(): ReactNativeHost = invokeDelegate("getReactNativeHost", arrayOf())

  override fun getReactDelegate(): ReactDelegate? = invokeDelegate("getReactDelegate", arrayOf())

  override fun loadApp(appKey: String?) {
    invokeDelegate<Unit?>("loadApp", arrayOf(String::class.java), appKey)
  }

  /**
   * Goes straight to the delegate. Expo's wrapper first lets Expo packages' activity handlers
   * supply the root view or delay loading, and calls their onCreate listeners.
   */
  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onUserLeaveHint() = delegate.onUserLeaveHint()

  override fun onNewIntent(intent: Intent?): Boolean = delegate.onNewIntent(intent)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)

  override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyDown(keyCode, event)

  override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyUp(keyCode, event)

  override fun onKeyLongPress(keyCode: Int, event: KeyEvent): Boolean = delegate.onKeyLongPress(keyCode, event)

  override fun onWindowFocusChanged(hasFocus: Boolean) = delegate.onWindowFocusChanged(hasFocus)

  override fun onConfigurationChanged(newConfig: Configuration) = delegate.onConfigurationChanged(newConfig)

  override fun requestPermissions(permissions: Array<String>, requestCode: Int, listener: PermissionListener?) =
      delegate.requestPermissions(permissions, requestCode, listener)

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) =
      delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
}
