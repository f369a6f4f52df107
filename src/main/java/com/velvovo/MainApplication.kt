/*
 * Sets up the app process: the React Native host is built lazily on first use, and onCreate loads
 * React Native and starts policy sync only in the main process.
 */
package com.velvovo

import android.app.Application
import android.os.Build
import androidx.work.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.defaults.DefaultReactHost.getDefaultReactHost
import java.io.File

class MainApplication : Application(), ReactApplication, Configuration.Provider {

  override val reactHost: ReactHost by lazy {
    val packages = PackageList(this).packages
    packages.add(VelvoVoPackage())
    getDefaultReactHost(applicationContext, packages)
  }

  // WorkManager starts on demand with this configuration; the manifest declares no initializer.
  override val workManagerConfiguration: Configuration
    get() = Configuration.Builder().build()

  override fun onCreate() {
    super.onCreate()
    // Before API 28 the name is read from /proc/self/cmdline with trailing NULs stripped; a failed
    // read falls back to packageName, so that process counts as the main one.
    val processName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      Application.getProcessName()
    } else {
      runCatching { File("/proc/self/cmdline").readText().trimEnd('\u0000') }.getOrNull() ?: packageName
    }
    // onCreate runs in every process of the app; all but the main one stop here.
    if (processName != packageName) {
      return
    }
    loadReactNative(this)
    PolicySyncScheduler.schedule(this)
    PolicySyncService.start(this)
  }
}
