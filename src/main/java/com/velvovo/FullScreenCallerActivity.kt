/*
 * Full-screen activity that shows the incoming caller's data over the lock screen and wakes the
 * display. onCreate sets the lock-screen and screen-on behaviour before building its views. It
 * reads the caller from the launching intent with getCallerInfo and builds a plain vertical layout
 * in code, with a close button that finishes the activity.
 */
package com.velvovo

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class FullScreenCallerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setShowWhenLocked and setTurnScreenOn exist from API 27; older versions need the
        // equivalent window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }

        // Keeps the display on while the caller screen is visible, on every version branch above.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        val callerInfo = intent.getCallerInfo()
        setContentView(createContent(callerInfo))
    }

    private fun createContent(callerInfo: CallerInfo): LinearLayout {
        return LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            setPadding(44, 44, 44, 44)
            setBackgroundColor(Color.rgb(245, 247, 251))

            addView(textView("Llamada entrante", 20f, true))
            addView(textView("${callerInfo.nombre} ${callerInfo.apellido}".trim(), 30f, true))
            addView(textView("Numero: ${callerInfo.numeroLlamante}", 17f, false))

            // Optional fields get a row only when non-blank, matching what the notification's
            // detail text includes.
            if (callerInfo.correo.isNotBlank()) {
                addView(textView("Correo: ${callerInfo.correo}", 17f, false))
            }

            if (callerInfo.direccion.isNotBlank()) {
                addView(textView("Direccion: ${callerInfo.direccion}", 17f, false))
            }

            addView(Button(this@FullScreenCallerActivity).apply {
                text = "Cerrar"
                setOnClickListener { finish() }
            })
        }
    }

    /**
     * Shared row factory: size is read as sp by textSize, while the padding values are raw pixels.
     */
    private fun textView(textValue: String, size: Float, bold: Boolean): TextView {
        return TextView(this).apply {
            text = textValue
            textSize = size
            setTextColor(Color.rgb(18, 24, 38))
            if (bold) typeface = Typeface.DEFAULT_BOLD
            setPadding(0, 8, 0, 8)
        }
    }
}
