/*
 * Connects a menu or status device to a cashier server over HTTPS. It keeps the pairing
 * credentials, one pending order and a catalog and image cache in app-private storage. pair checks
 * a PIN-derived proof against the server's certificate fingerprint, then stores root URL, token
 * and fingerprint. Every later call reads those three values as a connection identity and passes
 * them to request, which pins the server's leaf certificate by SHA-256. Work that follows a
 * network call rechecks the identity under pairingLock first, so a re-pair or forget in the
 * meantime makes it throw instead of mixing data from two cashiers.
 */
package sa.zalmetra.menu

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.UUID
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import org.json.JSONObject
import sa.zalmetra.shared.MenuWireProtocol
import sa.zalmetra.shared.PairingProof
import sa.zalmetra.shared.RemoteUpdateReception
import sa.zalmetra.shared.ScreenAppearance
import sa.zalmetra.shared.tr

class MenuClient(private val context: Context) {
    /**
     * Lives in the companion object, so every MenuClient instance in the process locks on the same
     * object.
     */
    private companion object { private val pairingLock = Any() }

    private val prefs = context.getSharedPreferences("pairing", Context.MODE_PRIVATE)
    /**
     * Root, token and fingerprint, always in this order; callers index them 0, 1 and 2, and list
     * equality with a saved snapshot detects a re-pair, forget or host change.
     */
    private fun connectionIdentity(): List<String?> = listOf(prefs.getString("root", null), prefs.getString("token", null), prefs.getString("fingerprint", null))
    val deviceMode get() = prefs.getString("device-mode", "MENU") ?: ""
    val searchAllowed get() = prefs.getBoolean("search-allowed", false)
    val notesAllowed get() = prefs.getBoolean("notes-allowed", false)
    val paired get() = prefs.getString("token", null) != null
    /**
     * The setter also removes the stored summary, so a summary never outlives its order; a failed
     * commit throws.
     */
    var pending: String?
        get() = prefs.getString("pending-order", null)
        set(value) { synchronized(pairingLock) { check(prefs.edit().putString("pending-order", value).remove("pending-summary").commit()) } }
    var resetVersion: Long
        get() = prefs.getLong("reset", 0)
        set(value) { check(prefs.edit().putLong("reset", value).commit()) }
    /**
     * Version and result go in one commit, so a reader never sees one updated without the other.
     */
    fun recordReset(version: Long, result: String) {
        check(prefs.edit().putLong("reset", version).putString("reset-result", result).commit())
    }
    val resetResult get() = prefs.getString("reset-result", "") ?: ""
    /**
     * Saved with apply, so unlike the checked commits here the write is asynchronous and a failure
     * is not reported.
     */
    var catalogVersion: String
        get() = prefs.getString("catalog-version", "") ?: ""
        set(value) { prefs.edit().putString("catalog-version", value).apply() }

    /**
     * Sends GET /control with a snapshot of the identity and applies the permissions, mode and
     * appearance only if that identity is still current; any failure, including an unpaired
     * device, reports updates as not allowed and then rethrows.
     */
    fun controlState(): JSONObject {
        val connection = synchronized(pairingLock) { connectionIdentity() }
        try {
            // Root and fingerprint must be stored, so an unpaired device fails here with
            // IllegalArgumentException; a missing token is sent as an empty bearer value.
            val state = JSONObject(String(request(requireNotNull(connection[0]), "/control", connection[1] ?: "", requireNotNull(connection[2]), null, null)))
            MenuWireProtocol.requirePeer(state, true)
            synchronized(pairingLock) {
                // If pairing changed while the request ran, the reply belongs to the previous
                // cashier and nothing from it is stored.
                check(connectionIdentity() == connection) { tr("تغير الاقتران؛ حاول الاتصال مجددًا") }
                RemoteUpdateReception.receive(context, state.optBoolean("updatesAllowed", false))
                val search = state.optBoolean("searchAllowed", false)
                val notes = state.optBoolean("notesAllowed", false)
                // Writes only when a value differs, to avoid a commit on every poll.
                if (search != searchAllowed || notes != notesAllowed)
                    check(prefs.edit().putBoolean("search-allowed", search).putBoolean("notes-allowed", notes).commit())
                val mode = state.optString("mode", "MENU")
                if (deviceMode != mode) check(prefs.edit().putString("device-mode", mode).commit())
                state.optJSONObject("appearance")?.let { cacheAppearance(it) }
            }
            return state
        } catch (error: Exception) { RemoteUpdateReception.receive(context, false); throw error }
    }

    /**
     * Rows that ScreenAppearance.decode rejects are ignored, and an identical snapshot is not
     * rewritten; the snapshot lives in its own preferences file, which forget clears.
     */
    internal fun cacheAppearance(row: JSONObject) {
        if (ScreenAppearance.decode(row) == null) return
        val cached = context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE)
        val snapshot = row.toString()
        if (cached.getString("snapshot", null) == snapshot) return
        check(cached.edit().putString("snapshot", snapshot).commit())
    }
    /**
     * Throws JSONException when the control reply has no "reset" field.
     */
    fun control(): Long = controlState().getLong("reset")
    fun boardSet(id: String, status: String) {
        api("/board", JSONObject().put("id", id).put("status", status).toString())
    }
    fun acknowledgeReset(
        version: Long,
        displayRequest: String = "",
        displayResult: String = "",
        resetResult: String = ""
    ) {
        api(
            "/control/ack",
            JSONObject()
                .put("reset", version)
                .put("displayRequest", displayRequest)
                .put("displayResult", displayResult)
                .put("resetResult", resetResult)
                .toString()
        )
    }
    var keepScreenOn: Boolean
        get() = prefs.getBoolean("keep-screen-on", false)
        set(value) { prefs.edit().putBoolean("keep-screen-on", value).apply() }
    /**
     * catalog-valid defaults to true, so before any pairing an existing catalog file is still
     * read; pair sets it to false until refresh completes. A missing or unparsable file yields
     * null.
     */
    fun cached(): JSONObject? = if (prefs.getBoolean("catalog-valid", true)) runCatching { JSONObject(File(cache, "catalog.json").readText()) }.getOrNull() else null
    fun logo(): File = File(cache, "company-logo.png")
    /**
     * The name is the lowercase hex SHA-256 of the id plus the index, e.g. index 2 gives "<64 hex
     * chars>-2.jpg", so any id string becomes a fixed-length file name.
     */
    fun photo(id: String, index: Int): File = File(cache, id.digest() + "-$index.jpg")
    fun categoryPhoto(id: String): File = photo("category-background:$id", 0)
    /**
     * AtomicFile makes readers see either the old or the complete new content; on error the
     * partial write is discarded and the exception rethrown.
     */
    private fun write(file: File, bytes: ByteArray) {
        val atomic = AtomicFile(file)
        val output = atomic.startWrite()
        try {
            output.write(bytes)
            atomic.finishWrite(output)
        } catch (error: Exception) {
            atomic.failWrite(output)
            throw error
        }
    }
    /**
     * Zero when the last saved refresh left images incomplete, so imagesDue is true right after a
     * restart; Long.MAX_VALUE means no retry is due.
     */
    @Volatile
    private var retryImagesAt = if (prefs.getBoolean("images-incomplete", false)) 0L else Long.MAX_VALUE
    /**
     * Counts consecutive incomplete refreshes, capped at 6; it is kept only in memory and starts
     * at 0 for each instance.
     */
    private var imageFailures = 0
    /**
     * Initialised at construction in declaration order, before any method can use it; the
     * directory is created if absent.
     */
    private val cache = File(context.filesDir, "menu-cache").apply { mkdirs() }

    /**
     * Pairs in four stages: snapshot the pending order and identity, validate input, obtain a
     * token (reusing a saved candidate or running proof and prepare), then commit. Credentials are
     * stored only if neither the pending order nor the identity changed along the way.
     */
    fun pair(host: String, code: String, kind: String = "MENU", discardPending: String? = null, expectedFingerprint: String? = null) {
        val connection = synchronized(pairingLock) {
            // Pairing is refused while an order is unconfirmed, unless the caller names that exact
            // pending body in discardPending.
            check(pending == null || pending == discardPending) { tr("يوجد طلب غير مؤكد؛ أكمل إرساله أولًا") }
            Pair(pending, connectionIdentity())
        }
        val hostWithoutPort = host.substringBefore(":")
        // Only dotted digits with an optional port of up to five digits are accepted, so host
        // names and IPv6 literals are rejected.
        require(host.matches(Regex("[0-9.]+(:[0-9]{1,5})?"))) { tr("أدخل عنوان IP المحلي للكاشير") }
        // Resolving a numeric literal needs no lookup; only private, loopback and link-local
        // addresses pass.
        require(InetAddress.getByName(hostWithoutPort).let { it.isSiteLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress }) { tr("الربط متاح داخل الشبكة المحلية فقط") }
        val pin = code.trim()
        require(pin.matches(Regex("[0-9]{10}"))) { tr("أدخل رمز الربط المكون من 10 أرقام") }
        val root = "https://$host" + if (host.contains(":")) "" else ":8787"
        require(expectedFingerprint == null || expectedFingerprint.matches(Regex("[a-f0-9]{64}")))
        // Binds a saved candidate to the pending order and current identity, joined with NUL
        // separators and hashed; if either changes, the candidate no longer matches.
        val candidateKey = "${connection.first.orEmpty()}\u0000${connection.second.joinToString("\u0000")}".digest()
        // Only the SHA-256 hex of the PIN is kept in the candidate.
        val codeHash = pin.digest()
        val savedJson = prefs.getString("pair-candidate", null)
        val saved = runCatching { JSONObject(savedJson ?: "") }.getOrNull()
        // A candidate matching root, PIN hash, kind and binding means an earlier prepare succeeded
        // but commit did not finish, so only the commit is retried with the saved token and
        // attempt id.
        val reusable = saved?.takeIf {
            it.optString("root") == root && it.optString("codeHash") == codeHash &&
                it.optString("kind") == kind && it.optString("binding") == candidateKey
        }
        val credentials = reusable?.let {
            val fingerprint = pairCommit(expectedFingerprint, root, connection, it)
            Pair(it.getString("token"), fingerprint)
        } ?: run {
            var proofCertificate = ""
            val proofStartedAt = SystemClock.elapsedRealtime()
            // This exact call shape makes request record the leaf fingerprint through the callback
            // instead of checking it, since no fingerprint is known yet.
            val proofJson = request(root, "/pair-proof", "", "", null) { proofCertificate = it }
            val proof = JSONObject(String(proofJson))
            if (expectedFingerprint != null) {
                require(proofCertificate == expectedFingerprint) { tr("رمزQRلا يطابق هوية الكاشير") }
            }
            // The expected proof combines the PIN, the server's salt and the observed certificate
            // fingerprint. MessageDigest.isEqual compares it to the server's value in constant
            // time, so a server lacking the PIN or a different certificate fails.
            val expected = PairingProof.derive(pin, proof.getString("salt"), proofCertificate)
            // Exactly 64 lowercase hex characters, decoded two at a time into 32 bytes.
            val supplied = proof.getString("proof").also { require(it.matches(Regex("[a-f0-9]{64}"))) }
                .chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            require(MessageDigest.isEqual(expected, supplied)) { tr("رمز الربط أو هوية الكاشير غير صحيحة") }
            MenuWireProtocol.requirePeer(proof, true)
            // The whole proof exchange must finish within 120 seconds, measured from before the
            // proof request.
            require(SystemClock.elapsedRealtime() - proofStartedAt < 120000L) {
                tr("انتهت مهلة الربط؛ حاول برمز جديد")
            }
            // Servers advertising pairCommit of 1 or more use prepare and commit with an attempt
            // id; others use a single /pair call that returns the token.
            val transactional = proof.optInt("pairCommit") >= 1
            val attempt = UUID.randomUUID().toString()
            val pairRequest = MenuWireProtocol.advertise(
                JSONObject().put("pin", pin).put("name", Build.MODEL).put("kind", kind),
                context.packageManager.getPackageInfo(context.packageName, 0).versionName.orEmpty()
            ).apply { if (transactional) put("pairAttempt", attempt) }
            // From here on the certificate captured during the proof is pinned.
            val pairJson = request(
                root, if (transactional) "/pair/prepare" else "/pair", "", proofCertificate, pairRequest.toString(), null
            )
            val pairReply = JSONObject(String(pairJson))
            require(pairReply.getString("fingerprint") == proofCertificate)
            val token = pairReply.getString("token")
            if (!transactional) token to proofCertificate else {
                // Checked before building the candidate and again under the lock when saving it,
                // so a stale candidate is never stored.
                pairUnchanged(connection)
                val candidate = JSONObject()
                    .put("root", root)
                    .put("codeHash", codeHash)
                    .put("kind", kind)
                    .put("binding", candidateKey)
                    .put("fingerprint", proofCertificate)
                    .put("token", token)
                    .put("pairAttempt", attempt)
                // The candidate is saved before commit, so if commit fails, calling pair again
                // with the same host, PIN and kind retries only the commit.
                synchronized(pairingLock) {
                    pairUnchanged(connection)
                    check(prefs.edit().putString("pair-candidate", candidate.toString()).commit())
                }
                pairCommit(expectedFingerprint, root, connection, candidate).let { token to it }
            }
        }
        val token = credentials.first
        val fingerprint = credentials.second
        // Stores the new credentials and resets all per-pairing state in one commit: a new
        // generation UUID, catalog marked invalid, permissions off, reset version 0, and pending,
        // tracked and candidate data removed.
        synchronized(pairingLock) {
            check(pending == connection.first && connectionIdentity() == connection.second) { tr("تغير الطلب أو الاتصال أثناء الاقتران؛ حاول مجددًا") }
            check(prefs.edit().putString("root", root).putString("fingerprint", fingerprint).putString("token", token)
                .putString("pairing-generation", UUID.randomUUID().toString())
                .putBoolean("catalog-valid", false)
                .putBoolean("search-allowed", false)
                .putBoolean("notes-allowed", false)
                .putLong("reset", 0)
                .putString("device-mode", if (kind == "STATUS") "STATUS" else "MENU")
                .remove("pending-order").remove("pending-summary").remove("tracked-order")
                .remove("catalog-version").remove("images-incomplete").remove("logo-revision")
                .remove("reset-result").remove("pair-candidate")
                .commit())
            // Old images and catalog are removed while still holding the lock, so the next refresh
            // starts empty.
            cache.listFiles()?.forEach { it.delete() }
        }
    }

    /**
     * Lowercase hex SHA-256 of the string's UTF-8 bytes, always 64 characters.
     */
    private fun String.digest(): String =
        MessageDigest.getInstance("SHA-256").digest(toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Throws IllegalStateException if the pending order or identity differs from the snapshot
     * taken at the start of pair.
     */
    private fun pairUnchanged(connection: Pair<String?, List<String?>>) = synchronized(pairingLock) {
        check(pending == connection.first && connectionIdentity() == connection.second) {
            tr("تغير الطلب أو الاتصال أثناء الاقتران؛ حاول مجددًا")
        }
    }

    /**
     * Confirms a prepared pairing with /pair/commit, authenticated by the candidate's token and
     * pinned to its fingerprint, and returns that fingerprint only if the server replies ok with
     * the same fingerprint.
     */
    private fun pairCommit(
        expectedFingerprint: String?,
        root: String,
        connection: Pair<String?, List<String?>>,
        candidate: JSONObject
    ): String {
        val fingerprint = candidate.getString("fingerprint")
        val token = candidate.getString("token")
        // Rechecked here because a reused candidate skips the proof step where the expected
        // fingerprint was first compared.
        require(expectedFingerprint == null || expectedFingerprint == fingerprint) {
            tr("رمزQRلا يطابق هوية الكاشير")
        }
        pairUnchanged(connection)
        val response = JSONObject(String(
            request(
                root, "/pair/commit", token, fingerprint,
                JSONObject().put("pairAttempt", candidate.getString("pairAttempt")).toString(), null
            )
        ))
        require(response.optBoolean("ok") && response.getString("fingerprint") == fingerprint) {
            tr("لم يؤكد الكاشير إكمال الاقتران")
        }
        return fingerprint
    }
    val host get() = (prefs.getString("root", "") ?: "").removePrefix("https://")
    /**
     * Clears appearance, all pairing preferences including any pending order, and the cached files
     * under the lock, so an in-flight refresh or send sees a changed identity and throws instead
     * of writing.
     */
    fun forget() = synchronized(pairingLock) {
        check(context.getSharedPreferences("screen-appearance", Context.MODE_PRIVATE).edit().clear().commit())
        check(prefs.edit().clear().commit())
        cache.listFiles()?.forEach { it.delete() }
    }

    /**
     * Moves to a new address while keeping token and fingerprint; the address is saved only after
     * the server there answers /control with the pinned certificate.
     */
    fun changeHost(host: String) {
        require(host.matches(Regex("[0-9.]+(:[0-9]{1,5})?"))) { tr("أدخل عنوان IP المحلي للكاشير") }
        require(InetAddress.getByName(host.substringBefore(":")).let { it.isSiteLocalAddress || it.isLoopbackAddress || it.isLinkLocalAddress })
        val root = "https://$host" + if (host.contains(":")) "" else ":8787"
        val deviceToken = prefs.getString("token", "") ?: ""
        val pinnedFingerprint = requireNotNull(prefs.getString("fingerprint", null))
        val state = JSONObject(String(request(root, "/control", deviceToken, pinnedFingerprint, null, null)))
        MenuWireProtocol.requirePeer(state, true)
        RemoteUpdateReception.receive(context, state.optBoolean("updatesAllowed", false))
        check(prefs.edit().putString("root", root).commit())
    }

    /**
     * Takes an identity snapshot and sends a GET, or a POST when body is given; the reply is
     * returned raw.
     */
    private fun api(path: String, body: String? = null): ByteArray {
        val connection = synchronized(pairingLock) { connectionIdentity() }
        return request(requireNotNull(connection[0]), path, connection[1] ?: "", requireNotNull(connection[2]), body, null)
    }
    /**
     * Stays false until an incomplete refresh sets a retry time.
     */
    fun imagesDue() = SystemClock.elapsedRealtime() >= retryImagesAt
    /**
     * Downloads the catalog, then the selected product images, optional category backgrounds and
     * the logo. Image failures only mark the result incomplete and schedule a retry; the catalog
     * file is written last, so cached() returns the new catalog only after images were handled.
     */
    fun refresh(
        wantImages: (JSONObject) -> Boolean = { true },
        maxImages: Int = 6,
        imageIndices: ((JSONObject) -> List<Int>)? = null,
        categoryBackgrounds: Boolean = false
    ): JSONObject {
        // The previous catalog is read together with the identity so its category revisions match
        // the same pairing.
        val (connection, previous) = synchronized(pairingLock) { connectionIdentity() to cached() }
        var incomplete = false
        val data = JSONObject(String(fetch(connection, "/catalog")))
        val products = data.getJSONArray("products")
        for (index in 0 until products.length()) {
            val product = products.getJSONObject(index)
            if (!wantImages(product)) continue
            // Clamped to 0..6, so negative or larger server counts cannot request out-of-range
            // images.
            val count = product.getInt("images").coerceIn(0, 6)
            // Requested indices are filtered to the valid range, deduplicated and limited by
            // maxImages, e.g. count 4, indices [5, 1, 1, 0], maxImages 1 gives [1].
            val indices = (imageIndices?.invoke(product) ?: (0 until count).toList())
                .filter { it in 0 until count }.distinct().take(maxImages.coerceIn(0, 6))
            for (imageIndex in indices) {
                val id = product.getString("id")
                val destination = photo(id, imageIndex)
                val revision = product.optString("imageRevision")
                val marker = File(cache, destination.name + ".revision")
                // Skipped only when the image and its revision marker exist and the marker matches
                // a non-blank revision; a blank revision always refetches.
                if (
                    destination.exists() && revision.isNotBlank() &&
                    marker.exists() && marker.readText() == revision
                ) continue
                val image = try { fetch(connection, "/image/$id/$imageIndex") } catch (error: Exception) { null }
                if (image != null) {
                    try {
                        // If the identity changed, this throws and is caught, and the cleanup
                        // below then throws from its own identity check, ending the refresh.
                        updateCache(connection) {
                            write(destination, image)
                            write(marker, revision.toByteArray())
                        }
                        continue
                    } catch (error: Exception) {
                        // A failed write falls through to clearing the partial image below.
                    }
                }
                // Removes a possibly stale image and its marker so a missing download never leaves
                // an outdated picture.
                updateCache(connection) {
                    destination.delete()
                    marker.delete()
                }
                incomplete = true
            }
        }
        if (categoryBackgrounds) {
            // Maps category id to the background revision from the previous cached catalog; empty
            // when nothing was cached.
            val oldRevisions = buildMap {
                previous?.optJSONArray("categories")?.let { categories ->
                    for (index in 0 until categories.length()) {
                        val category = categories.getJSONObject(index)
                        put(category.getString("id"), category.optString("backgroundRevision"))
                    }
                }
            }
            val categories = data.optJSONArray("categories")
            if (categories != null) for (index in 0 until categories.length()) {
                val category = categories.getJSONObject(index)
                val id = category.getString("id")
                val destination = categoryPhoto(id)
                val revision = category.optString("backgroundRevision")
                // Non-custom backgrounds need no file, so any old one is deleted.
                if (category.optString("background") != "CUSTOM") {
                    updateCache(connection) { destination.delete() }
                    continue
                }
                if (revision.isBlank()) continue
                // Unchanged revision with the file present means no download.
                if (destination.exists() && oldRevisions[id] == revision) continue
                // Deleted before fetching, so a failed download leaves no outdated background.
                updateCache(connection) { destination.delete() }
                runCatching {
                    val image = fetch(connection, "/category-image/$id")
                    updateCache(connection) { write(destination, image) }
                }.onFailure { incomplete = true }
            }
        }
        // An empty logo field deletes the logo; otherwise it is fetched when missing or when the
        // stored revision differs, and that revision is saved with apply.
        val logoRevision = data.optString("logo")
        if (logoRevision.isEmpty()) updateCache(connection) { logo().delete() }
        else if (!logo().exists() || prefs.getString("logo-revision", "") != logoRevision) {
            runCatching {
                val image = fetch(connection, "/logo")
                updateCache(connection) { write(logo(), image); prefs.edit().putString("logo-revision", logoRevision).apply() }
            }.onFailure { incomplete = true }
        }
        updateCache(connection) {
            // Backoff doubles per consecutive incomplete refresh: 1 failure gives (1000 shl 1) * 2
            // = 4000 ms, 6 or more give 128000 ms; a complete refresh resets it.
            imageFailures = if (incomplete) (imageFailures + 1).coerceAtMost(6) else 0
            retryImagesAt = if (incomplete) SystemClock.elapsedRealtime() + (1000L shl imageFailures) * 2 else Long.MAX_VALUE
            write(File(cache, "catalog.json"), data.toString().toByteArray())
            check(prefs.edit().putBoolean("catalog-valid", true).putBoolean("images-incomplete", incomplete).commit())
        }
        return data
    }
    /**
     * A GET using the identity snapshot taken by refresh rather than the current preferences.
     */
    private fun fetch(connection: List<String?>, path: String): ByteArray =
        request(requireNotNull(connection[0]), path, connection[1] ?: "", requireNotNull(connection[2]), null, null)

    /**
     * Runs action under the lock only if the identity still equals the snapshot, otherwise throws
     * IllegalStateException.
     */
    private inline fun updateCache(connection: List<String?>, action: () -> Unit) =
        synchronized(pairingLock) {
            check(connectionIdentity() == connection) { tr("تغير الاقتران؛ حاول الاتصال مجددًا") }
            action()
        }

    val trackedOrder get() = prefs.getString("tracked-order", "") ?: ""
    /**
     * Returns the summary only when body exactly equals the pending order.
     */
    fun pendingSummary(body: String): JSONObject? = synchronized(pairingLock) {
        if (pending == body) prefs.getString("pending-summary", null)?.let(::JSONObject) else null
    }
    fun send(body: String, summary: JSONObject? = null): JSONObject {
        // Only one order can be pending. It is committed before the network call, so a crash or
        // timeout leaves it pending, and a later send with the same body resends it instead of
        // being refused.
        val connection = synchronized(pairingLock) {
            check(pending == null || pending == body) { tr("يوجد طلب غير مؤكد؛ أكمل إرساله أولًا") }
            if (pending == null) check(prefs.edit().putString("pending-order", body)
                .putString("pending-summary", summary?.toString()).commit())
            connectionIdentity()
        }
        val received = try {
            JSONObject(String(request(requireNotNull(connection[0]), "/orders", connection[1] ?: "", requireNotNull(connection[2]), body, null)))
        } catch (error: RejectedRequest) {
            synchronized(pairingLock) { if (connectionIdentity() == connection && pending == body) pending = null }
            throw error
        }
        // The server must echo the order's id; otherwise IllegalArgumentException is thrown and
        // the order stays pending.
        require(received.getString("id") == JSONObject(body).getString("id"))
        // Tracking the id and clearing the pending order happen in one commit under the lock.
        synchronized(pairingLock) {
            check(connectionIdentity() == connection && pending == body) { tr("تغير الاقتران؛ راجع الطلب على الكاشير السابق") }
            check(prefs.edit()
                .putString("tracked-order", received.getString("id"))
                .remove("pending-order")
                .remove("pending-summary")
                .commit())
        }
        return received
    }

    /**
     * Performs one pinned HTTPS call and returns the body of a 200 reply, throwing RejectedRequest
     * with the server's reason for any other status.
     */
    private fun request(
        root: String,
        path: String,
        token: String,
        fingerprint: String,
        body: String?,
        captureProofCertificate: ((String) -> Unit)?
    ): ByteArray {
        // The capture mode applies only to this exact shape of call, so no other path can skip the
        // fingerprint check.
        val proofStart = path == "/pair-proof" && token.isEmpty() && body == null &&
            fingerprint.isEmpty() && captureProofCertificate != null
        // Every other call must carry a 64-character lowercase hex fingerprint.
        require(proofStart || fingerprint.matches(Regex("[a-f0-9]{64}")))
        // Pins the cashier's leaf certificate; the proof exchange only reports its fingerprint.
        val trust = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String?) {}
            // Only the first certificate in the chain is hashed; the rest of the chain is ignored.
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String?) {
                if (chain.isEmpty()) throw CertificateException()
                val actual = MessageDigest.getInstance("SHA-256").digest(chain[0].encoded).joinToString("") { "%02x".format(it) }
                if (proofStart) captureProofCertificate?.invoke(actual)
                else if (actual != fingerprint) throw CertificateException()
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val tls = SSLContext.getInstance("TLSv1.2").apply {
            init(null, arrayOf<TrustManager>(trust), SecureRandom())
        }
        val connection = URL(root + path).openConnection() as HttpsURLConnection
        // Redirects are not followed, so a reply cannot send the bearer token to another address.
        connection.instanceFollowRedirects = false
        connection.sslSocketFactory = tls.socketFactory
        // Any host name is accepted; the server's identity rests on the fingerprint check above.
        connection.hostnameVerifier = HostnameVerifier { _, _ -> true }
        connection.connectTimeout = 5000
        connection.readTimeout = 10000
        // Always sent, as "Bearer " with nothing after it when the token is empty.
        connection.setRequestProperty("Authorization", "Bearer $token")
        // A body makes the call a POST with a fixed length; without one it is a GET.
        if (body != null) {
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            val bytes = body.toByteArray(Charsets.UTF_8)
            connection.setFixedLengthStreamingMode(bytes.size)
            connection.outputStream.use { it.write(bytes) }
        }
        try {
            val code = connection.responseCode
            val responseStream = if (code == 200) connection.inputStream else connection.errorStream
            // A status with no readable stream ends the call with an IllegalStateException.
            val bytes = (responseStream ?: error(tr("لا توجد استجابة من الكاشير"))).use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Replies are capped at 8 shl 20 = 8,388,608 bytes; a larger body throws
                    // IllegalArgumentException.
                    require(output.size() + read <= 8 shl 20)
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            if (code != 200) {
                // A JSON error body yields its "error" field, empty if absent; a non-JSON body
                // yields the fallback message.
                val reason = runCatching {
                    JSONObject(String(bytes)).optString("error")
                }.getOrDefault(tr("تعذر الطلب"))
                throw RejectedRequest(reason)
            }
            return bytes
        } finally { connection.disconnect() }
    }
}

/** The cashier refused a request; reason is its "error" text. */
class RejectedRequest(val reason: String) : Exception(reason)
