/*
 * A stand-in for the cashier server, not the real cashier: a small HTTPS server on 127.0.0.1 that
 * speaks the protocol MenuClient uses (pairing proof, prepare/commit pairing, bearer tokens,
 * control, catalog, images, orders and the order board). Tests start it in-process with
 * Cashier.start and change its control fields while the app runs; main runs it alone from the
 * system properties cashier.port, cashier.code and cashier.catalog.
 */
package sa.zalmetra.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject
import sa.zalmetra.shared.MenuWireProtocol
import sa.zalmetra.shared.PairingProof
import sa.zalmetra.shared.ProductOptions

/** One line of the customer-display cart that GET /control reports. */
data class DisplayLine(val name: String, val quantity: Int, val total: Long)

class Cashier private constructor(val code: String, private val catalogPath: String) {
    private class Ticket(val id: String, val number: Int, val tag: String, var ready: Boolean = false)

    private val random = SecureRandom()
    private lateinit var server: HttpsServer
    private lateinit var executor: ExecutorService
    lateinit var fingerprint: String
        private set
    val port get() = server.address.port

    @get:Synchronized @set:Synchronized var mode = "MENU"
    @get:Synchronized @set:Synchronized var searchAllowed = false
    @get:Synchronized @set:Synchronized var notesAllowed = false
    @get:Synchronized @set:Synchronized var updatesAllowed = false
    @get:Synchronized @set:Synchronized var reset = 0L
    @get:Synchronized @set:Synchronized var menuDesign = "SYSTEM"
    @get:Synchronized @set:Synchronized var barColor = "#1F6F5C"
    @get:Synchronized @set:Synchronized var displayActive = false
    @get:Synchronized @set:Synchronized var displayLines: List<DisplayLine> = emptyList()

    /** Prepared tokens with their pair attempt; a token is usable once it is also active. */
    private val prepared = HashMap<String, String>()
    private val active = HashSet<String>()
    private val received = ArrayList<JSONObject>()
    private val replies = HashMap<String, JSONObject>()
    private val board = LinkedHashMap<String, Ticket>()
    private var lastReceipt = 0
    private var ack: JSONObject? = null

    /** Received order bodies, oldest first. */
    val orders: List<JSONObject> get() = synchronized(this) { received.toList() }
    /** The last POST /control/ack body, or null before any. */
    val lastAck: JSONObject? get() = synchronized(this) { ack }

    /** "ready" moves the order's ticket to the ready column, "delivered" removes it. */
    @Synchronized
    fun markBoard(id: String, status: String) {
        val ticket = board[id] ?: throw NoSuchElementException("unknown order $id")
        when (status) {
            "ready" -> ticket.ready = true
            "delivered" -> board.remove(id)
            else -> throw IllegalArgumentException("unknown status $status")
        }
    }

    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private fun listen(port: Int) {
        val keystore = Files.createTempFile("cashier", ".p12").toFile()
        val password = hex(ByteArray(16).also(random::nextBytes))
        try {
            keystore.delete()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "cashier", "-keyalg", "EC", "-groupname", "secp256r1",
                "-storetype", "PKCS12", "-dname", "CN=cashier", "-validity", "2",
                "-keystore", keystore.path, "-storepass", password, "-keypass", password
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes()
            check(process.waitFor() == 0) { "keytool failed: ${String(output)}" }
            val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, password.toCharArray()) } }
            fingerprint = hex(MessageDigest.getInstance("SHA-256").digest(store.getCertificate("cashier").encoded))
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
            val tls = SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, random) }
            executor = Executors.newCachedThreadPool { Thread(it, "cashier").apply { isDaemon = true } }
            server = HttpsServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).apply {
                httpsConfigurator = HttpsConfigurator(tls)
                executor = this@Cashier.executor
                createContext("/") { exchange -> try { handle(exchange) } finally { exchange.close() } }
                start()
            }
        } finally {
            keystore.delete()
        }
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val post = exchange.requestMethod == "POST"
        val body = if (post) String(exchange.requestBody.readBytes(), Charsets.UTF_8) else ""
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        try {
            when {
                path == "/pair-proof" && !post -> {
                    val salt = hex(ByteArray(16).also(random::nextBytes))
                    json(exchange, 200, JSONObject().put("salt", salt).put("proof", hex(PairingProof.derive(code, salt, fingerprint)))
                        .put("pairCommit", 1).put("protocol", MenuWireProtocol.VERSION).put("role", "cashier"))
                }
                (path == "/pair/prepare" || path == "/pair") && post -> pair(exchange, JSONObject(body), path == "/pair/prepare")
                path == "/pair/commit" && post -> {
                    val attempt = JSONObject(body).optString("pairAttempt")
                    synchronized(this) {
                        if (prepared[token] == null) return json(exchange, 401, error("unknown pairing token"))
                        if (prepared[token] != attempt) return json(exchange, 400, error("pairAttempt does not match"))
                        active += token
                    }
                    json(exchange, 200, JSONObject().put("ok", true).put("fingerprint", fingerprint))
                }
                synchronized(this) { token !in active } -> json(exchange, 401, error("not paired"))
                path == "/control" && !post -> json(exchange, 200, control())
                path == "/control/ack" && post -> {
                    val row = JSONObject(body)
                    synchronized(this) { ack = row }
                    json(exchange, 200, JSONObject().put("ok", true))
                }
                path == "/catalog" && !post -> send(exchange, 200, catalog().toString().toByteArray(), "application/json")
                path.startsWith("/image/") && !post -> {
                    val (id, index) = path.removePrefix("/image/").substringBeforeLast("/") to path.substringAfterLast("/").toIntOrNull()
                    val product = products().firstOrNull { it.getString("id") == id }
                    if (product == null || index == null || index !in 0 until product.optInt("images"))
                        return json(exchange, 404, error("no such image"))
                    send(exchange, 200, png("$id/$index"), "image/png")
                }
                path.startsWith("/category-image/") && !post -> {
                    val id = path.removePrefix("/category-image/")
                    val categories = catalog().optJSONArray("categories") ?: JSONArray()
                    if ((0 until categories.length()).none { categories.getJSONObject(it).getString("id") == id })
                        return json(exchange, 404, error("no such category"))
                    send(exchange, 200, png("category:$id"), "image/png")
                }
                path == "/logo" && !post -> {
                    if (catalog().optString("logo").isEmpty()) return json(exchange, 404, error("no logo"))
                    send(exchange, 200, png("logo"), "image/png")
                }
                path == "/orders" && post -> order(exchange, JSONObject(body))
                path == "/board" && post -> {
                    val row = JSONObject(body)
                    try { markBoard(row.getString("id"), row.getString("status")) }
                    catch (missing: NoSuchElementException) { return json(exchange, 404, error(missing.message)) }
                    json(exchange, 200, JSONObject().put("ok", true))
                }
                else -> json(exchange, 404, error("unknown call ${exchange.requestMethod} $path"))
            }
        } catch (bad: Exception) {
            if (bad !is IllegalArgumentException && bad !is org.json.JSONException) throw bad
            json(exchange, 400, error(bad.message))
        }
    }

    private fun pair(exchange: HttpExchange, request: JSONObject, transactional: Boolean) {
        if (request.optString("pin") != code) return json(exchange, 403, error("wrong link code"))
        if (request.optInt("protocol") != MenuWireProtocol.VERSION || !request.has("appVersion")) return json(exchange, 400, error("unsupported protocol"))
        val attempt = request.optString("pairAttempt")
        if (transactional && attempt.isEmpty()) return json(exchange, 400, error("pairAttempt missing"))
        val token = hex(ByteArray(32).also(random::nextBytes))
        synchronized(this) { if (transactional) prepared[token] = attempt else active += token }
        json(exchange, 200, JSONObject().put("token", token).put("fingerprint", fingerprint))
    }

    private fun order(exchange: HttpExchange, body: JSONObject) {
        val id = body.opt("id") as? String
        require(!id.isNullOrEmpty()) { "order id missing" }
        synchronized(this) { replies[id]?.let { return json(exchange, 200, it) } }
        val lines = body.optJSONArray("lines")
        require(lines != null && lines.length() > 0) { "order has no lines" }
        val products = products().associateBy { it.getString("id") }
        for (index in 0 until lines.length()) {
            val line = lines.getJSONObject(index)
            val product = products[line.optString("product")]
            require(product != null) { "unknown product ${line.optString("product")}" }
            require(product.optBoolean("available", true)) { "product ${product.getString("id")} is unavailable" }
            require(line.optInt("quantity") in 1..99) { "quantity must be 1 to 99" }
            val choices = line.optJSONArray("choices") ?: JSONArray()
            ProductOptions.select(
                ProductOptions.decode(product.optJSONArray("options")?.toString() ?: "[]"),
                List(choices.length()) { choices.getString(it) }
            )
        }
        val reply = synchronized(this) {
            replies[id]?.let { return json(exchange, 200, it) }
            val reply = JSONObject().put("id", id).put("receiptNumber", ++lastReceipt)
            received += body
            replies[id] = reply
            board[id] = Ticket(id, lastReceipt, body.optString("table"))
            reply
        }
        json(exchange, 200, reply)
    }

    @Synchronized
    private fun control(): JSONObject {
        fun tickets(ready: Boolean) = JSONArray(board.values.filter { it.ready == ready }.map {
            JSONObject().put("id", it.id).put("number", it.number).put("tag", it.tag)
        })
        val lines = JSONArray(displayLines.map { JSONObject().put("name", it.name).put("quantity", it.quantity).put("total", it.total) })
        return JSONObject().put("protocol", MenuWireProtocol.VERSION).put("role", "cashier").put("mode", mode)
            .put("searchAllowed", searchAllowed).put("notesAllowed", notesAllowed).put("updatesAllowed", updatesAllowed)
            .put("reset", reset).put("catalogVersion", catalog().optString("version"))
            .put("appearance", JSONObject().put("menuDesign", menuDesign).put("barColor", barColor))
            .put("board", JSONObject().put("preparing", tickets(false)).put("ready", tickets(true)))
            .put("display", JSONObject().put("active", displayActive).put("lines", lines).put("total", displayLines.sumOf { it.total }))
    }

    private fun catalog() = JSONObject(File(catalogPath).readText())
    private fun products(): List<JSONObject> = catalog().getJSONArray("products").let { array -> List(array.length()) { array.getJSONObject(it) } }

    /** A 32 by 32 square of one colour taken from the hash of [seed]. */
    private fun png(seed: String): ByteArray {
        val image = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        val colour = seed.hashCode() and 0xFFFFFF
        for (x in 0 until 32) for (y in 0 until 32) image.setRGB(x, y, colour)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    private fun error(message: String?) = JSONObject().put("error", message ?: "bad request")
    private fun json(exchange: HttpExchange, status: Int, body: JSONObject) =
        send(exchange, status, body.toString().toByteArray(), "application/json")
    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    companion object {
        /**
         * Starts a cashier on 127.0.0.1:[port] (0 picks a free port, read back from [port]) with
         * [code] as the link code (random 10 digits when null) and the catalog file at
         * [catalog], relative to the working directory.
         */
        fun start(port: Int = 8787, code: String? = null, catalog: String = "stubs/catalog.json"): Cashier {
            val random = SecureRandom()
            val cashier = Cashier(code ?: List(10) { random.nextInt(10) }.joinToString(""), catalog)
            cashier.listen(port)
            println("cashier on https://127.0.0.1:${cashier.port} code ${cashier.code}")
            return cashier
        }

        private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    }
}

fun main() {
    Cashier.start(
        System.getProperty("cashier.port")?.toInt() ?: 8787,
        System.getProperty("cashier.code"),
        System.getProperty("cashier.catalog") ?: "stubs/catalog.json"
    )
    CountDownLatch(1).await()
}
