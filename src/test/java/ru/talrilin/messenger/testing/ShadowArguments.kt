/*
 * Stands in for React Native's argument factories under Robolectric, where the JNI-backed map and
 * array types cannot hold data. Plain requests for maps and arrays get JavaOnly objects. Requests
 * for native types get an empty native object whose contents are stored in the shared identity
 * map, and the ReadableNative shadows read them back from there. The JavaOnly shadows convert
 * nested maps and arrays recursively, so code reading either kind sees plain HashMap and ArrayList
 * trees.
 */
package ru.talrilin.messenger.testing

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.ReadableNativeArray
import com.facebook.react.bridge.ReadableNativeMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.util.Collections
import java.util.IdentityHashMap

/**
 * Test-only: WritableNativeMap/Array need libreactnativejni; hand out the pure-Java variants instead.
 * Where the code asks for the native types by name (makeNativeMap/makeNativeArray), the native object is
 * created hollow and its contents are kept beside it, so that JS-side readers (toHashMap/toArrayList) see them.
 */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    /**
     * Keyed by object identity, so two hollow native objects with equal contents stay separate
     * entries. Synchronized because entries may be written and read from different threads.
     */
    val contents: MutableMap<Any, Any?> = Collections.synchronizedMap(IdentityHashMap())

    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
    @JvmStatic @Implementation fun createArray(): WritableArray = JavaOnlyArray()
    /**
     * Copies the input, so later changes to the caller's map do not show through. A null input is
     * stored as an empty map.
     */
    @JvmStatic @Implementation fun makeNativeMap(map: Map<String, Any?>?): WritableNativeMap =
        WritableNativeMap().also { contents[it] = HashMap(map.orEmpty()) }
    @JvmStatic @Implementation fun makeNativeArray(list: List<*>?): WritableNativeArray =
        WritableNativeArray().also { contents[it] = ArrayList(list.orEmpty()) }
    /**
     * Accepts an Array or a List. Any other value, including null, falls through to the null case
     * and yields an empty array.
     */
    @JvmStatic @Implementation fun <T> makeNativeArray(array: Any?): WritableNativeArray =
        makeNativeArray((array as? Array<*>)?.toList() ?: (array as? List<*>))
  }
}

@Implements(ReadableNativeMap::class)
class ShadowReadableNativeMap {
  @RealObject lateinit var real: ReadableNativeMap
  @Suppress("UNCHECKED_CAST")
  @Implementation fun toHashMap(): HashMap<String, Any?> =
      HashMap(ShadowArguments.contents[real] as Map<String, Any?>? ?: emptyMap())
}

@Implements(ReadableNativeArray::class)
class ShadowReadableNativeArray {
  @RealObject lateinit var real: ReadableNativeArray
  @Implementation fun toArrayList(): ArrayList<Any?> = ArrayList(ShadowArguments.contents[real] as List<*>? ?: emptyList<Any?>())
}

/** JS hands native code maps whose toHashMap/toArrayList convert nested maps and arrays too; so do these. */
@Implements(JavaOnlyMap::class)
class ShadowJavaOnlyMap {
  @RealObject lateinit var real: JavaOnlyMap
  /**
   * Numbers always come back as Double, so a stored 3 reads back as 3.0, as a JS number would.
   */
  @Implementation fun toHashMap(): HashMap<String, Any?> = HashMap<String, Any?>().also { out ->
    val keys = real.keySetIterator()
    while (keys.hasNextKey()) {
      val key = keys.nextKey()
      out[key] = when (real.getType(key)) {
        ReadableType.Null -> null
        ReadableType.Boolean -> real.getBoolean(key)
        ReadableType.Number -> real.getDouble(key)
        ReadableType.String -> real.getString(key)
        // A nested map or array is converted by its own toHashMap or toArrayList. For JavaOnly
        // values that goes through these shadows again.
        ReadableType.Map -> real.getMap(key)?.toHashMap()
        ReadableType.Array -> real.getArray(key)?.toArrayList()
      }
    }
  }
}

@Implements(JavaOnlyArray::class)
class ShadowJavaOnlyArray {
  @RealObject lateinit var real: JavaOnlyArray
  @Implementation fun toArrayList(): ArrayList<Any?> = ArrayList<Any?>().also { out ->
    for (i in 0 until real.size()) {
      out += when (real.getType(i)) {
        ReadableType.Null -> null
        ReadableType.Boolean -> real.getBoolean(i)
        ReadableType.Number -> real.getDouble(i)
        ReadableType.String -> real.getString(i)
        ReadableType.Map -> real.getMap(i)?.toHashMap()
        ReadableType.Array -> real.getArray(i)?.toArrayList()
      }
    }
  }
}
