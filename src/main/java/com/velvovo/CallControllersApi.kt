/*
 * Wraps an authenticated JSON HTTP API: each request builds a connection from credentials stored
 * by SmartCallSession and then sends or reads JSON. Each call blocks its thread until the server
 * answers or the 3.5-second timeouts run out. Downloaded policy bodies are written to
 * CallPolicyStore, and adding a number to a list triggers that sync at once. Exceptions are logged
 * to DebugLog rather than thrown, and every connection is disconnected in a finally block.
 */
package com.velvovo

import android.content.Context
import android.provider.Settings
import android.util.Base64
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

object CallControllersApi {
    /**
     * Request paths are appended directly to this value, so each path passed to connection must
     * start with a slash.
     */
    const val BASE_URL = "https://api.service.example"
    const val WEB_URL = "https://gui.service.example"

    // Hex-encoded SHA-256 of "<packageName>:<ANDROID_ID>".
    fun deviceId(context: Context): String {
        // A null ANDROID_ID becomes empty, so the hashed input is still "<packageName>:" and the
        // result is still 64 hex characters.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
        val digest = MessageDigest.getInstance("SHA-256")
        val bytes = digest.digest("${context.packageName}:$androidId".toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, and a negative byte such
        // as -1 formats as "ff".
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun connection(context: Context, path: String, method: String): HttpURLConnection? {
        // With no stored credentials, no connection is made, and every caller returns false or
        // null before any network I/O.
        val credentials = SmartCallSession.load(context) ?: return null
        // NO_WRAP keeps the encoded credentials on one line, so the Authorization header value
        // contains no newline.
        val basic = Base64.encodeToString(
            "${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8),
            Base64.NO_WRAP
        )
        val url = URL("$BASE_URL$path")
        // openConnection does not contact the server; the request goes out when a caller writes
        // the body or reads responseCode.
        return (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 3500
            readTimeout = 3500
            setRequestProperty("Authorization", "Basic $basic")
            setRequestProperty("X-Device-ID", deviceId(context))
            setRequestProperty("Content-Type", "application/json; charset=utf-8")
        }
    }

    fun syncPolicy(context: Context): Boolean {
        val connection = connection(context, "/api/mobile/policy", "GET") ?: return false
        return try {
            // Reading responseCode is what sends this GET and waits for the reply.
            val status = connection.responseCode
            // A 409 response clears the stored session.
            if (status == 409) {
                SmartCallSession.clear(context)
                return false
            }
            // Any other non-2xx status returns false and leaves the stored policy unchanged.
            if (status !in 200..299) return false
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            CallPolicyStore.save(context, body)
            true
        } catch (exception: Exception) {
            DebugLog.add(context, "Error sincronizando reglas: ${exception.message}")
            false
        } finally {
            connection.disconnect()
        }
    }

    fun registerCall(context: Context, call: PendingCall): Boolean {
        val connection = connection(context, "/api/mobile/calls", "POST") ?: return false
        return try {
            // doOutput must be set before outputStream is requested, or the POST body cannot be
            // written.
            connection.doOutput = true
            val payload = JSONObject()
                .put("phone", call.phone)
                .put("event_key", call.eventKey)
                .put("action", if (call.blocked) "blocked" else "allowed")
                .put("mode", call.mode)
                .put("matched", call.matched)
                .put("occurred_at", call.occurredAt)
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            // Only the status is checked; the response body is never read.
            connection.responseCode in 200..299
        } catch (exception: Exception) {
            DebugLog.add(context, "Error registrando llamada: ${exception.message}")
            false
        } finally {
            connection.disconnect()
        }
    }

    fun importContacts(context: Context, listType: String, contacts: List<Pair<String, String>>): JSONObject? {
        val connection = connection(context, "/api/numbers/import", "POST") ?: return null
        return try {
            connection.doOutput = true
            val numbers = JSONArray()
            // Each pair is read as (name, phone), so Pair("Home", "5551234") becomes
            // {"name":"Home","phone":"5551234"}.
            contacts.forEach { (name, phone) ->
                numbers.put(JSONObject().put("name", name).put("phone", phone))
            }
            val payload = JSONObject().put("list_type", listType).put("numbers", numbers)
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            if (status !in 200..299) return null
            val body = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
            // A body that is not a JSON object throws here, and the catch turns that into null.
            JSONObject(body)
        } catch (exception: Exception) {
            DebugLog.add(context, "Error importando contactos: ${exception.message}")
            null
        } finally {
            connection.disconnect()
        }
    }

    fun addToList(context: Context, phone: String, name: String, listType: String): Boolean {
        // Any other list type is rejected before credentials are loaded or a connection is opened.
        if (listType !in setOf("whitelist", "blacklist")) return false
        val connection = connection(context, "/api/numbers", "POST") ?: return false
        return try {
            connection.doOutput = true
            val payload = JSONObject()
                .put("phone", phone.filter { it.isDigit() })
                .put("name", name)
                .put("list_type", listType)
            connection.outputStream.use { it.write(payload.toString().toByteArray(Charsets.UTF_8)) }
            val status = connection.responseCode
            // A 409 response is treated as success too.
            val ok = status in 200..299 || status == 409
            // The sync runs on this thread while this connection is still open. Its result is
            // ignored, so a failed sync still returns true.
            if (ok) syncPolicy(context)
            ok
        } catch (exception: Exception) {
            DebugLog.add(context, "Error agregando número a $listType: ${exception.message}")
            false
        } finally {
            connection.disconnect()
        }
    }

    fun createWebTicket(context: Context): String? {
        val connection = connection(context, "/api/mobile/web-ticket", "POST") ?: return null
        return try {
            connection.doOutput = true
            connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            if (connection.responseCode !in 200..299) return null
            // A missing or blank "ticket" field yields null, the same as a failed request.
            JSONObject(connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }).optString("ticket").takeIf { it.isNotBlank() }
        } catch (exception: Exception) {
            DebugLog.add(context, "Error creando acceso web: ${exception.message}")
            null
        } finally {
            connection.disconnect()
        }
    }

    fun releaseDevice(context: Context): Boolean {
        val connection = connection(context, "/api/mobile/logout", "POST") ?: return false
        return try {
            connection.doOutput = true
            // An empty JSON object is sent because this POST carries no data.
            connection.outputStream.use { it.write("{}".toByteArray(Charsets.UTF_8)) }
            connection.responseCode in 200..299
        } catch (exception: Exception) {
            DebugLog.add(context, "Error liberando teléfono: ${exception.message}")
            false
        } finally {
            connection.disconnect()
        }
    }
}
