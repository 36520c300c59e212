// Stand-in for Expo's expo.modules.kotlin.AppContext (expo-modules-core ships only uncompiled
// source): what a module reads of its host, the Android context.
package expo.modules.kotlin

import android.content.Context

class AppContext(val reactContext: Context?)
