/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTPS server on
 * localhost serving the calls the app makes (field-route points and stops, secretary nudges,
 * customer follow-up claims and acks). Accounts are told apart by their bearer token. Nudges and
 * follow-up items come from the data it is given: a JSON file at start
 * ({"TOKEN": {"nudges": [{id, title, body}], "followups": [{key, title, body}]}}) or the operator
 * methods below.
 *
 * Start by itself: java -cp CLASSPATH server.BackendServer PORT KEYSTORE.p12 PASSWORD [DATA.json]
 */
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.TreeMap
import java.util.UUID
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class BackendServer(port: Int, keyStorePath: String, password: String) {
  private val server: HttpsServer
  private val revoked = HashSet<String>()
  private val points = HashMap<String, TreeMap<Long, JSONObject>>()
  private val stops = HashMap<String, JSONObject>()
  private val nudges = HashMap<String, ArrayDeque<JSONObject>>()
  private val followups = HashMap<String, MutableList<JSONObject>>()
  var pointBatches = 0
    private set

  init {
    val keyStore = KeyStore.getInstance("PKCS12")
    File(keyStorePath).inputStream().use { keyStore.load(it, password.toCharArray()) }
    val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
    keys.init(keyStore, password.toCharArray())
    val ssl = SSLContext.getInstance("TLS")
    ssl.init(keys.keyManagers, null, null)
    server = HttpsServer.create(InetSocketAddress("localhost", port), 0)
    server.httpsConfigurator = HttpsConfigurator(ssl)
    server.createContext("/") { handle(it) }
    server.start()
  }

  val baseUrl get() = "https://localhost:${server.address.port}"

  fun stop() = server.stop(0)

  // Operator calls: what the server is given, and what it holds.
  @Synchronized
  fun addNudge(token: String, id: String, title: String, body: String) {
    nudges.getOrPut(token) { ArrayDeque() }.add(JSONObject().put("id", id).put("title", title).put("body", body))
  }

  @Synchronized
  fun addFollowup(token: String, key: String, title: String, body: String) {
    followups.getOrPut(token) { mutableListOf() }.add(JSONObject().put("key", key).put("title", title).put("body", body))
  }

  @Synchronized
  fun followups(token: String) = followups[token].orEmpty().toList()

  @Synchronized
  fun revoke(token: String) {
    revoked += token
  }

  @Synchronized
  fun endSession(token: String, sessionId: String, reason: String) {
    stops["$token/$sessionId"] = JSONObject().put("atUtc", "").put("reason", reason)
  }

  @Synchronized
  fun points(token: String, sessionId: String) = TreeMap(points["$token/$sessionId"].orEmpty())

  @Synchronized
  fun stopOf(token: String, sessionId: String) = stops["$token/$sessionId"]

  private fun handle(exchange: HttpExchange) {
    val (code, answer) = try {
      val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
      val token = if (auth.startsWith("Bearer ")) auth.substring(7).trim() else ""
      val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
      synchronized(this) {
        if (token.isEmpty() || token in revoked) {
          401 to JSONObject().put("error", "unauthorized")
        } else {
          answer(exchange.requestMethod, exchange.requestURI.path, token, JSONObject(body.ifEmpty { "{}" }))
            ?.let { 200 to it } ?: (404 to JSONObject().put("error", "not found"))
        }
      }
    } catch (e: Exception) {
      400 to JSONObject().put("error", e.message.toString())
    }
    val bytes = answer.toString().toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun answer(method: String, path: String, token: String, request: JSONObject): JSONObject? {
    val session = Regex("/api/field-operations/sessions/([^/]+)/(points|stop)").matchEntire(path)
    if (method == "POST" && session != null) {
      val key = "$token/${session.groupValues[1]}"
      if (session.groupValues[2] == "stop") {
        stops[key] = JSONObject().put("atUtc", request.getString("atUtc")).put("reason", request.getString("reason"))
        return JSONObject().put("stopped", true)
      }
      pointBatches++
      val stored = points.getOrPut(key) { TreeMap() }
      val sent = request.getJSONArray("points")
      val acknowledged = JSONArray()
      for (index in 0 until sent.length()) {
        val point = sent.getJSONObject(index)
        stored[point.getLong("sequence")] = point
        acknowledged.put(point.getLong("sequence"))
      }
      return JSONObject().put("acknowledged", acknowledged).put("continueTracking", key !in stops)
    }
    if (method == "GET" && path == "/api/secretary/nudge") {
      val next = nudges[token]?.removeFirstOrNull() ?: return JSONObject().put("show", false)
      return JSONObject(next.toString()).put("show", true)
    }
    val items = followups.getOrPut(token) { mutableListOf() }
    if (method == "POST" && path == "/api/secretary/customer-followups/notifications/claim") {
      val claimed = JSONArray()
      items.forEach { claimed.put(JSONObject(it.put("claimToken", UUID.randomUUID().toString()).toString())) }
      return JSONObject().put("items", claimed)
    }
    if (method == "POST" && path == "/api/secretary/customer-followups/notifications/ack") {
      val removed = items.removeAll {
        it.optString("key") == request.getString("key") && it.optString("claimToken") == request.getString("claimToken")
      }
      return JSONObject().put("acknowledged", removed)
    }
    return null
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val backend = BackendServer(args[0].toInt(), args[1], args[2])
      if (args.size > 3) {
        val data = JSONObject(File(args[3]).readText())
        for (token in data.keys()) {
          val account = data.getJSONObject(token)
          val given = account.optJSONArray("nudges") ?: JSONArray()
          for (index in 0 until given.length()) {
            val nudge = given.getJSONObject(index)
            backend.addNudge(token, nudge.getString("id"), nudge.optString("title"), nudge.optString("body"))
          }
          val items = account.optJSONArray("followups") ?: JSONArray()
          for (index in 0 until items.length()) {
            val item = items.getJSONObject(index)
            backend.addFollowup(token, item.getString("key"), item.optString("title"), item.optString("body"))
          }
        }
      }
      println("Backend stand-in at ${backend.baseUrl}")
    }
  }
}
