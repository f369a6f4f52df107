/*
 * Edits the name for one number before it goes to a list. onCreate reads the number, name, list
 * type and notification id from the intent. Guardar passes the edited values to
 * FutureListAction.execute, then finishes. The companion's intent writes those extras under the
 * same keys onCreate reads, so the two must change together.
 */
package com.velvovo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Lets the user correct the caller's name before the number is queued for its list.
 */
class SaveCallerActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val phone = intent.getStringExtra(EXTRA_PHONE).orEmpty()
        val listType = intent.getStringExtra(EXTRA_LIST_TYPE).orEmpty()
        // A missing id reads as 0.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, 0)
        // Any list type but whitelist, even a missing one, gets the blacklist title.
        title = if (listType == "whitelist") "Guardar en lista blanca" else "Guardar en lista negra"

        val nameInput = EditText(this).apply {
            hint = "Nombre"
            // The field starts with the name given, or blank if none was passed.
            setText(intent.getStringExtra(EXTRA_NAME).orEmpty())
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(44, 44, 44, 44)
            addView(TextView(this@SaveCallerActivity).apply { text = "Numero: $phone" })
            addView(nameInput)
            addView(Button(this@SaveCallerActivity).apply {
                text = "Guardar"
                setOnClickListener {
                    // The name goes out untrimmed; the tests type a padded name and find it stored
                    // trimmed.
                    FutureListAction.execute(this@SaveCallerActivity, phone, nameInput.text.toString(), listType, notificationId)
                    finish()
                }
            })
        })
    }

    companion object {
        private const val EXTRA_PHONE = "phone"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_LIST_TYPE = "list_type"
        private const val EXTRA_NOTIFICATION_ID = "notification_id"

        fun intent(context: Context, phone: String, name: String, listType: String, notificationId: Int): Intent =
            Intent(context, SaveCallerActivity::class.java)
                // The overlay starts it from a non-activity context.
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(EXTRA_PHONE, phone)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_LIST_TYPE, listType)
                .putExtra(EXTRA_NOTIFICATION_ID, notificationId)
    }
}
