/*
 * Draws call cards over other apps through WindowManager. Both public entry points only fill in
 * the rows. add does the rest: it returns false without the overlay permission, drops the card
 * already up, and reports whether the new card was attached. current is the only shared state. add
 * sets it after a successful addView, and each card's close action clears it only while it still
 * points at that card, so closing an older card never forgets a newer one.
 */
package com.velvovo

import android.content.Context
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.Typeface
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A card drawn over other apps during a call. Only one is shown at a time; a new one replaces it.
 */
object CallPopupOverlay {
    private var current: View? = null

    fun show(context: Context, callerInfo: CallerInfo): Boolean = add(context.applicationContext) { close ->
        addView(text("Llamada entrante", 16f, true))
        // Blank names fall back to the number, e.g. empty nombre and apellido join to " ", which
        // trim makes empty, so the number is shown.
        addView(text("${callerInfo.nombre} ${callerInfo.apellido}".trim().ifBlank { callerInfo.numeroLlamante }, 24f, true))
        addView(text("Numero: ${callerInfo.numeroLlamante}", 16f, false))
        if (callerInfo.correo.isNotBlank()) addView(text("Correo: ${callerInfo.correo}", 16f, false))
        if (callerInfo.direccion.isNotBlank()) addView(text("Direccion: ${callerInfo.direccion}", 16f, false))
        addView(button("Cerrar", close))
    }

    /**
     * Both list buttons open the same editor as the notification's actions.
     */
    fun showFutureBlock(context: Context, phone: String, name: String): Boolean = add(context.applicationContext) { close ->
        addView(text(name.ifBlank { "Llamada permitida" }, 20f, true))
        addView(text(phone, 16f, false))
        addView(text("Puedes guardar este número en la lista blanca o negra.", 14f, false))
        // Each label is paired with the list type handed to the editor.
        for ((label, listType) in listOf("Lista blanca" to "whitelist", "Lista negra" to "blacklist")) {
            addView(button(label) {
                // The card is removed before the editor starts, so it doesn't stay drawn above it.
                close()
                context.startActivity(
                    SaveCallerActivity.intent(context, phone, name, listType, FutureBlockNotification.notificationId(phone))
                )
            })
        }
        addView(button("Cerrar", close))
    }

    private fun add(context: Context, content: LinearLayout.(close: () -> Unit) -> Unit): Boolean {
        if (!Settings.canDrawOverlays(context)) return false
        val windowManager = context.getSystemService(WindowManager::class.java)
        // removeView throws when the view is no longer attached; runCatching ignores that.
        current?.let { runCatching { windowManager.removeView(it) } }
        current = null

        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(44, 32, 44, 32)
            setBackgroundColor(Color.rgb(245, 247, 251))
        }
        card.content {
            runCatching { windowManager.removeView(card) }
            if (current === card) current = null
        }
        @Suppress("DEPRECATION")
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // Full width, only as tall as its rows, at the top; FLAG_NOT_FOCUSABLE leaves key input to
        // the window below.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            type,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.TOP }
        // On failure current stays null and false is returned.
        return runCatching { windowManager.addView(card, params) }
            .onSuccess { current = card }
            .isSuccess
    }

    private fun LinearLayout.text(value: String, size: Float, bold: Boolean) = TextView(context).apply {
        text = value
        textSize = size
        setTextColor(Color.rgb(18, 24, 38))
        if (bold) typeface = Typeface.DEFAULT_BOLD
    }

    private fun LinearLayout.button(label: String, onClick: () -> Unit) = Button(context).apply {
        text = label
        setOnClickListener { onClick() }
    }
}
