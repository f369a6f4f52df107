package com.velvovo

import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.defaults.StandInReactHost
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** What the JavaScript side gets back from one call: a value, or a reject code. */
class Answer : Promise {
    private val settled = CountDownLatch(1)
    var value: Any? = null
    var code: String? = null

    override fun resolve(value: Any?) {
        this.value = value
        settled.countDown()
    }

    override fun reject(code: String, message: String?) = reject(code, message, null)

    override fun reject(code: String, message: String?, throwable: Throwable?) {
        this.code = code
        value = message
        settled.countDown()
    }

    /** Waits for a method that settles from its own thread. */
    fun await(): Answer {
        check(settled.await(20, TimeUnit.SECONDS)) { "promise never settled" }
        return this
    }

    override fun toString(): String = code?.let { "rechazo $it: $value" } ?: "resuelto: $value"
}

val app: MainApplication get() = RuntimeEnvironment.getApplication() as MainApplication

/** Opens MainActivity, as a launch does, and returns it with the module its host registered. */
fun openApp(): Pair<ActivityController<MainActivity>, CallPermissionsModule> {
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    val module = (app.reactHost as StandInReactHost).currentReactContext!!.getNativeModule("CallPermissions")
    return activity to module as CallPermissionsModule
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()
