/*
 * Serves JSON over HTTP on the loopback interface, and one handler synchronized on the server
 * takes each request in turn. route() reloads accounts.json from the folder on every call and
 * matches method plus path. Device registration counts whole days since first seen against
 * FREE_DAYS. Register and login salt-hash passwords with SHA-256. /backup needs a bearer token
 * that matches an account. Any exception inside route becomes a 400 response.
 */
package com.galsanor.stubs

// Stand-in for Galsanor's own backend (the sign-in / free-days / backup service that ServerLink
// talks to). A plain JSON-over-HTTP service on this machine; accounts, devices and backups are
// kept as files in a folder. ServerLink finds it through the system property "galsanor.server".

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.UUID

class BackendServer(val dir: File, port: Int = 0) {
    companion object {
        const val FREE_DAYS = 7
        private const val DAY_MS = 24L * 60 * 60 * 1000

        @JvmStatic fun main(args: Array<String>) {
            val s = BackendServer(File(args.getOrElse(0) { "target/backend" }), args.getOrNull(1)?.toInt() ?: 8787)
            println("backend en ${s.url}")
        }
    }

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        dir.mkdirs()
        File(dir, "backups").mkdirs()
        server.createContext("/") { ex -> synchronized(this) { handle(ex) } }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun load(name: String) = File(dir, name).let { if (it.exists()) JSONObject(it.readText()) else JSONObject() }
    private fun save(name: String, o: JSONObject) = File(dir, name).writeText(o.toString())
    private fun hash(salt: String, pass: String) =
        MessageDigest.getInstance("SHA-256").digest((salt + pass).toByteArray()).joinToString("") { "%02x".format(it) }

    private fun handle(ex: HttpExchange) {
        val body = ex.requestBody.bufferedReader().readText().let { if (it.isBlank()) JSONObject() else JSONObject(it) }
        val (code, out) = try { route(ex.requestMethod, ex.requestURI.path, body, ex.requestHeaders.getFirst("Authorization")) }
            catch (e: Exception) { 400 to JSONObject().put("error", "Petición inválida") }
        val bytes = out.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, body: JSONObject, auth: String?): Pair<Int, JSONObject> {
        val accounts = load("accounts.json")
        when ("$method $path") {
            "POST /device" -> {
                val devices = load("devices.json")
                val id = body.getString("device")
                val d = devices.optJSONObject(id) ?: JSONObject().put("first", System.currentTimeMillis())
                d.put("country", body.optString("country")).put("source", body.optString("source"))
                devices.put(id, d); save("devices.json", devices)
                val used = ((System.currentTimeMillis() - d.getLong("first")) / DAY_MS).toInt()
                return 200 to JSONObject().put("puerta", true).put("daysLeft", FREE_DAYS - used)
            }
            "POST /register" -> {
                val email = body.getString("email")
                if (!email.contains('@') || body.getString("password").length < 6)
                    return 400 to JSONObject().put("error", "Correo o contraseña no válidos (mínimo 6 caracteres)")
                if (accounts.has(email)) return 409 to JSONObject().put("error", "Ese correo ya tiene cuenta")
                val salt = UUID.randomUUID().toString()
                val a = JSONObject().put("salt", salt).put("hash", hash(salt, body.getString("password")))
                    .put("token", UUID.randomUUID().toString()).put("name", email.substringBefore('@'))
                accounts.put(email, a); save("accounts.json", accounts)
                return 200 to JSONObject().put("token", a.getString("token")).put("name", a.getString("name"))
            }
            "POST /login" -> {
                val a = accounts.optJSONObject(body.getString("email"))
                if (a == null || a.getString("hash") != hash(a.getString("salt"), body.getString("password")))
                    return 401 to JSONObject().put("error", "Correo o contraseña incorrectos")
                return 200 to JSONObject().put("token", a.getString("token")).put("name", a.getString("name"))
            }
        }
        if (path != "/backup") return 404 to JSONObject().put("error", "No existe")
        // Respaldo: solo con sesión.
        val token = auth?.removePrefix("Bearer ")?.trim() ?: ""
        val email = accounts.keys().asSequence().firstOrNull { token.isNotEmpty() && accounts.getJSONObject(it).getString("token") == token }
            ?: return 401 to JSONObject().put("error", "Sin sesión")
        val file = File(dir, "backups/" + hash("", email) + ".json")
        return when (method) {
            "PUT" -> { file.writeText(body.toString()); 200 to JSONObject().put("ok", true) }
            "GET" -> 200 to (if (file.exists()) JSONObject().put("backup", JSONObject(file.readText())) else JSONObject())
            else -> 404 to JSONObject().put("error", "No existe")
        }
    }
}
