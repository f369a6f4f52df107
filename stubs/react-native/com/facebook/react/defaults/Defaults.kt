// Stand-in for React Native's default host and delegate (see ../ReactNative.kt).
package com.facebook.react.defaults

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

/**
 * Fixed at true in this stub, whereas React Native leaves it false until its load() call turns the
 * new architecture on.
 */
object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}

/**
 * The fabricEnabled argument is ignored in this stub, unlike React Native's delegate, which uses
 * it when creating the root view.
 */
class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
  ReactActivityDelegate(activity, mainComponentName)

object DefaultReactHost {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost = StandInReactHost(context, packages)
}

/** The JavaScript bundle would render moduleName into the surface; here it stays empty. */
class StandInReactHost(private val context: Context, private val packages: List<ReactPackage>) : ReactHost {
  override var currentReactContext: ReactApplicationContext? = null
    private set
  var moduleName: String? = null
    private set

  private fun reactContext(): ReactApplicationContext = currentReactContext
    ?: ReactApplicationContext(context).also { reactContext ->
      packages.flatMap { it.createNativeModules(reactContext) }.forEach { reactContext.modules[it.getName()] = it }
      currentReactContext = reactContext
    }

  override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): View {
    reactContext()
    this.moduleName = moduleName
    return FrameLayout(context)
  }

  override fun onHostResume(activity: Activity) {
    reactContext().currentActivity = activity
  }

  override fun onHostDestroy(activity: Activity) {
    if (currentReactContext?.currentActivity === activity) currentReactContext?.currentActivity = null
  }
}
