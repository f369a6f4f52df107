// Stand-in for React Native's bridge types (see ../ReactNative.kt): the JavaScript side's calls
// arrive as plain method calls, and maps and arrays are held in memory.
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?)

  fun reject(code: String, message: String?, throwable: Throwable?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
  /**
   * This stub keeps the activity by a plain strong reference, whereas React Native's ReactContext
   * holds it through a weak reference.
   */
  var currentActivity: Activity? = null
    internal set
  internal val modules = LinkedHashMap<String, NativeModule>()

  fun getNativeModule(name: String): NativeModule? = modules[name]
}

class ReactApplicationContext(context: Context) : ReactContext(context)

interface NativeModule {
  fun getName(): String
}

/**
 * The context argument is dropped in this stub, unlike React Native, whose base module stores it
 * and returns it from getReactApplicationContext().
 */
abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface ReadableMap {
  fun getString(name: String): String?

  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putString(key: String, value: String?)

  fun putInt(key: String, value: Int)

  fun putBoolean(key: String, value: Boolean)
}

interface ReadableArray {
  fun size(): Int

  fun getMap(index: Int): ReadableMap?

  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun getString(name: String): String? = values[name] as String?

  override fun putString(key: String, value: String?) { values[key] = value }

  override fun putInt(key: String, value: Int) { values[key] = value }

  override fun putBoolean(key: String, value: Boolean) { values[key] = value }

  override fun toHashMap(): HashMap<String, Any?> = HashMap(values)

  override fun toString(): String = values.toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size(): Int = values.size

  override fun getMap(index: Int): ReadableMap? = values[index] as ReadableMap?

  override fun pushMap(map: ReadableMap?) { values.add(map) }

  override fun toArrayList(): ArrayList<Any?> = ArrayList(values)

  override fun toString(): String = values.toString()
}

/**
 * Both factories give in-memory Java objects here, while React Native's Arguments creates
 * native-backed maps and arrays that need the native library loaded.
 */
object Arguments {
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()
}
