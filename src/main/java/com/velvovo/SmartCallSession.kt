/*
 * Keeps the login in private SharedPreferences, under two keys in one file shared by save, load
 * and clear.
 */
package com.velvovo

import android.content.Context

object SmartCallSession {
    private const val PREFS = "smartcall_session"

    fun save(context: Context, credentials: SmartCallCredentials) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("username", credentials.username)
            .putString("password", credentials.password)
            .apply()
    }

    /**
     * Null if either key is missing, so a half-written session counts as none.
     */
    fun load(context: Context): SmartCallCredentials? {
        val prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val username = prefs.getString("username", null) ?: return null
        val password = prefs.getString("password", null) ?: return null
        return SmartCallCredentials(username, password)
    }

    /**
     * Ending the session also stops every sync and drops the policy that came with it.
     */
    fun clear(context: Context) {
        // apply writes to disk later, but the in-memory values clear at once, so a load right
        // after sees no session.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
        PolicySyncScheduler.cancel(context)
        PolicySyncService.stop(context)
        CallPolicyStore.clear(context)
    }
}
