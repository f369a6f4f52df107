// Stand-in for React Native's host (no registry here serves React Native): only the members this
// app calls. It renders nothing; it keeps the host, its packages' native modules and the current
// activity, which is what the app's native side needs from it.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.view.View
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
  val reactHost: ReactHost
}

interface ReactHost {
  val currentReactContext: ReactContext?

  fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): View

  fun onHostResume(activity: Activity)

  fun onHostDestroy(activity: Activity)
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

  fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** Autolinking lists the packages of the app's JavaScript dependencies here; this app has none. */
class PackageList(application: Application) {
  val packages: ArrayList<ReactPackage> = ArrayList()
}

object ReactNativeApplicationEntryPoint {
  var isLoaded = false
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    isLoaded = true
  }
}

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  private val host: ReactHost get() = (activity.application as ReactApplication).reactHost

  open fun onCreate() {
    check(ReactNativeApplicationEntryPoint.isLoaded) { "React Native is not loaded" }
    activity.setContentView(host.createSurface(activity, checkNotNull(mainComponentName), null))
  }

  open fun onResume() = host.onHostResume(activity)

  open fun onDestroy() = host.onHostDestroy(activity)
}
