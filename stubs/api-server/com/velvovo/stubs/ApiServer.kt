// Stand-in for the callControllers API server, which can't be had here: a small HTTPS server doing
// the real work of the endpoints the app calls. Its state is held in memory, seeded from
// stubs/api-server/seed.json. Run it alone with:
//   mvn -B -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=com.velvovo.stubs.ApiServer
package com.velvovo.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Base64
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class ApiServer(seed: File = File("stubs/api-server/seed.json")) {
    private class User(json: JSONObject) {
        val password: String = json.getString("password")
        val mode: String = json.getString("mode")
        val lists = mapOf("whitelist" to numbers(json, "whitelist"), "blacklist" to numbers(json, "blacklist"))
        val schedules: JSONArray = json.getJSONArray("schedules")
        var updatedAt: String = json.getString("updated_at")
        var deviceId: String? = null
    }

    private val users: Map<String, User> = JSONObject(seed.readText()).getJSONArray("users").let { array ->
        (0 until array.length()).associate { array.getJSONObject(it).getString("username") to User(array.getJSONObject(it)) }
    }

    /** Call events the app uploaded, by event_key. */
    val calls = LinkedHashMap<String, JSONObject>()
    private var server: HttpsServer? = null

    /** The key store is the one the build makes with the API's host name (target/tls.p12). */
    fun start(
        keyStore: File = File(System.getProperty("javax.net.ssl.trustStore", "target/tls.p12")),
        password: String = System.getProperty("javax.net.ssl.trustStorePassword", "changeit"),
        port: Int = 443,
    ): ApiServer {
        val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, password.toCharArray()) } }
        val keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE").apply { init(keys, password.toCharArray()) }.keyManagers
        val ssl = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(ssl)
            createContext("/api/") { exchange -> synchronized(this@ApiServer) { handle(exchange) } }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    fun policy(username: String): JSONObject {
        val user = users.getValue(username)
        return JSONObject()
            .put("mode", user.mode)
            .put("whitelist", JSONArray(user.lists.getValue("whitelist").keys))
            .put("blacklist", JSONArray(user.lists.getValue("blacklist").keys))
            .put("schedules", user.schedules)
            .put("updated_at", user.updatedAt)
    }

    private fun handle(exchange: HttpExchange) {
        val (status, body) = try {
            answer(exchange)
        } catch (error: Exception) {
            400 to JSONObject().put("error", error.message)
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun answer(exchange: HttpExchange): Pair<Int, JSONObject> {
        val credentials = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Basic ")
            .let { runCatching { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }.getOrDefault("") }
        val username = credentials.substringBefore(":")
        val user = users[username]?.takeIf { it.password == credentials.substringAfter(":", "") }
            ?: return 401 to JSONObject().put("error", "unauthorized")
        // A user is bound to the first device that uses it, until that device logs out.
        val device = exchange.requestHeaders.getFirst("X-Device-ID").orEmpty()
        if (user.deviceId == null) user.deviceId = device
        if (user.deviceId != device) return 409 to JSONObject().put("error", "device_conflict")

        val request = "${exchange.requestMethod} ${exchange.requestURI.path}"
        val input = exchange.requestBody.use { it.readBytes() }.toString(Charsets.UTF_8)
        val json = if (exchange.requestMethod == "POST") JSONObject(input.ifBlank { "{}" }) else JSONObject()
        return when (request) {
            "GET /api/mobile/policy" -> 200 to policy(username)
            "POST /api/mobile/calls" -> {
                if (runCatching { OffsetDateTime.parse(json.getString("occurred_at")) }.isFailure) {
                    return 422 to JSONObject().put("error", "occurred_at")
                }
                val added = calls.putIfAbsent(json.getString("event_key"), json.put("username", username)) == null
                (if (added) 201 else 200) to JSONObject().put("stored", true)
            }
            "POST /api/numbers" -> {
                val list = user.lists[json.getString("list_type")] ?: return 422 to JSONObject().put("error", "list_type")
                val phone = digits(json.getString("phone"))
                if (phone.length < 7) return 422 to JSONObject().put("error", "phone")
                if (list.containsKey(phone)) return 409 to JSONObject().put("error", "exists")
                list[phone] = json.optString("name")
                user.updatedAt = Instant.now().toString()
                201 to JSONObject().put("phone", phone)
            }
            "POST /api/numbers/import" -> {
                val list = user.lists[json.getString("list_type")] ?: return 422 to JSONObject().put("error", "list_type")
                val numbers = json.getJSONArray("numbers")
                var imported = 0
                for (i in 0 until numbers.length()) {
                    val entry = numbers.getJSONObject(i)
                    val phone = digits(entry.optString("phone"))
                    if (phone.length < 7 || list.containsKey(phone)) continue
                    list[phone] = entry.optString("name")
                    imported++
                }
                if (imported > 0) user.updatedAt = Instant.now().toString()
                200 to JSONObject().put("imported", imported).put("skipped", numbers.length() - imported)
            }
            "POST /api/mobile/web-ticket" -> 200 to JSONObject().put("ticket", UUID.randomUUID().toString())
            "POST /api/mobile/logout" -> {
                user.deviceId = null
                200 to JSONObject().put("released", true)
            }
            else -> 404 to JSONObject().put("error", "not_found")
        }
    }

    companion object {
        private fun digits(phone: String) = phone.filter { it.isDigit() }

        private fun numbers(json: JSONObject, key: String): MutableMap<String, String> {
            val array = json.getJSONArray(key)
            return (0 until array.length()).associateTo(LinkedHashMap()) {
                digits(array.getJSONObject(it).getString("phone")) to array.getJSONObject(it).optString("name")
            }
        }

        @JvmStatic
        fun main(args: Array<String>) {
            ApiServer().start()
            println("callControllers API stand-in listening on 127.0.0.1:443")
        }
    }
}
