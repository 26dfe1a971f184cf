/*
 * Stand-in for the coin's node (the real one can't be had here): a small JSON-RPC 2.0 server over
 * HTTP on a loopback port doing the real work that the wallet's client expects. It keeps a chain
 * from the pinned genesis hash (optionally with pre-mined PoW blocks), issues work, checks each
 * submitted transaction (work it issued, proof of work, key -> address, Dilithium3 signature, the
 * op's rules), appends mined blocks and keeps balances per asset (0 = the coin, 1 = its L2 token).
 */
package brahnode

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpServer
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumSigner
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Serves JSON-RPC 2.0 over HTTP on a loopback port, handling each request under one lock and
 * answering errors with status 200 too. Its block chain starts from a fixed genesis, and the
 * constructor mines the premined blocks itself. brah_getWork records each header it issues in
 * works. brah_submit accepts a transaction only against an unused entry with the same op, sender
 * and bits, then checks the PoW, that the public key derives the sender, and that either signature
 * form verifies, before applying the op and marking the work used. A mine op must build on the
 * current tip; it appends a block, credits REWARD and clears pending.
 */
class BrahNode(premined: Int, val powBits: Int = 18) {

    private class Asset(val id: Int, val name: String, val symbol: String)
    private class Work(val op: String, val from: String, val bits: Int, var used: Boolean = false)
    private class RpcError(val code: Int, message: String) : Exception(message)

    private val lock = Any()
    private val blocks = ArrayList<JsonObject>()
    private val works = HashMap<String, Work>()
    private val balances = HashMap<Pair<String, Int>, Double>()
    private val joined = HashSet<String>()
    private val referred = HashSet<String>()
    private val pending = ArrayList<String>()          // ids of txs applied since the last block
    private val assets = listOf(Asset(0, "Brahma Coin", "BRAH"), Asset(1, "Lotus", "LOTUS"))
    private val random = SecureRandom()
    @Volatile private var server: HttpServer? = null
    @Volatile private var port = 0

    val url: String
        get() { check(port != 0) { "node not started" }; return "http://127.0.0.1:$port/" }

    init {
        require(powBits in 18..24) { "powBits must be within 18..24" }
        require(premined >= 0) { "premined must be >= 0" }
        blocks += makeBlock(0, GENESIS_HASH, "0".repeat(64), "", 0L, "", 0L, 0)
        repeat(premined) {
            val header = "${tip()}|${tipHash()}|premine|$REWARD|${sha256Hex("txs:")}"
            var nonce = 0L
            while (!meetsPow(header, nonce, powBits)) nonce++
            blocks += makeBlock(tip() + 1, sha256Hex("$header:$nonce"), tipHash(), "premine", REWARD,
                sha256Hex("txs:"), nonce, powBits)
        }
    }

    fun start(): BrahNode = synchronized(lock) {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { ex ->
            try {
                val out = handle(ex.requestBody.readBytes().toString(Charsets.UTF_8)).toByteArray(Charsets.UTF_8)
                ex.responseHeaders.add("Content-Type", "application/json")
                ex.sendResponseHeaders(200, out.size.toLong())
                ex.responseBody.write(out)
            } finally { ex.close() }
        }
        s.start()
        server = s
        port = s.address.port
        this
    }

    // not under the lock: stop(0) waits for the dispatcher thread, which may be waiting for the lock
    fun stop() { server?.stop(0) }

    fun tip(): Int = synchronized(lock) { blocks.size - 1 }

    fun block(index: Int): JsonObject = synchronized(lock) { blocks[index].deepCopy() }

    fun balance(address: String, asset: Int = 0): Double = synchronized(lock) { balances[address to asset] ?: 0.0 }

    // ---- JSON-RPC ----

    private fun handle(body: String): String = synchronized(lock) {
        val reply = JsonObject().apply { addProperty("jsonrpc", "2.0") }
        try {
            val req = try { JsonParser.parseString(body) } catch (e: Exception) { throw RpcError(-32700, "parse error") }
            if (!req.isJsonObject) throw RpcError(-32600, "invalid request")
            val obj = req.asJsonObject
            reply.add("id", obj.get("id") ?: JsonNull.INSTANCE)
            val method = obj.get("method")?.takeIf { it.isJsonPrimitive }?.asString ?: throw RpcError(-32600, "invalid request")
            val params = obj.get("params")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray()
            val result = try {
                when (method) {
                    "brah_getBlocks" -> getBlocks(params[0].asInt, params[1].asInt)
                    "brah_getWork" -> getWork(params[0].asString, params[1].asString)
                    "brah_submit" -> JsonPrimitive(submit(params[0].asJsonObject))
                    "brah_getBalances" -> getBalances(params[0].asString)
                    else -> throw RpcError(-32601, "method not found: $method")
                }
            } catch (e: RpcError) { throw e } catch (e: Exception) { throw RpcError(-32602, "invalid params") }
            reply.add("result", result)
        } catch (e: RpcError) {
            if (!reply.has("id")) reply.add("id", JsonNull.INSTANCE)
            reply.add("error", JsonObject().apply { addProperty("code", e.code); addProperty("message", e.message) })
        }
        reply.toString()
    }

    private fun getBlocks(start: Int, count: Int): JsonElement {
        val arr = JsonArray()
        val end = minOf(start.toLong() + count - 1, tip().toLong())
        for (i in start.coerceAtLeast(0).toLong()..end) arr.add(blocks[i.toInt()].deepCopy())
        return JsonObject().apply { add("blocks", arr); addProperty("tip", tip()) }
    }

    private fun getWork(op: String, from: String): JsonElement {
        val header = if (op == "mine") "${tip()}|${tipHash()}|$from|$REWARD|${sha256Hex("txs:" + pending.joinToString(","))}"
        else "$op|$from|${tip()}|${hex(ByteArray(8).also { random.nextBytes(it) })}"
        works[header] = Work(op, from, powBits)
        return JsonObject().apply { addProperty("header", header); addProperty("pow_bits", powBits) }
    }

    private fun getBalances(address: String): JsonElement = JsonArray().apply {
        for (a in assets) add(JsonObject().apply {
            addProperty("id", a.id); addProperty("name", a.name); addProperty("symbol", a.symbol)
            addProperty("amount", balances[address to a.id] ?: 0.0)
        })
    }

    private fun submit(tx: JsonObject): String {
        fun str(k: String, def: String? = null) = tx.get(k)?.asString ?: def ?: throw RpcError(-32602, "missing $k")
        val op = str("op"); val from = str("from"); val to = str("to", ""); val memo = str("memo", "")
        val header = str("_header")
        val amount = tx.get("amount")?.asDouble ?: 0.0
        val asset = tx.get("asset")?.asInt ?: 0
        val nonce = tx.get("pow_nonce")?.asLong ?: throw RpcError(-32602, "missing pow_nonce")
        val bits = tx.get("pow_bits")?.asInt ?: throw RpcError(-32602, "missing pow_bits")
        val sigHex = str("signature", ""); val legacyHex = str("legacy_signature", "")

        val work = works[header]
        if (work == null || work.used || work.op != op || work.from != from || work.bits != bits) fail("unknown or used work")
        if (!meetsPow(header, nonce, bits)) fail("bad proof of work")
        val pub = try { unhex(str("public_key")) } catch (e: RpcError) { throw e } catch (e: Exception) { null }
        if (pub == null || deriveAddress(pub) != from) fail("public key does not match sender")
        val msg = "BRAHTX1|$op|$from|$to|$amount|$asset|$memo|$header|$nonce|$bits"
        val legacyMsg = "$op|$from|$to|$amount|$asset|$header|$nonce"
        if (!verify(pub, msg, sigHex) && !verify(pub, legacyMsg, legacyHex)) fail("bad signature")

        val result = when (op) {
            "mine" -> {
                if (!header.startsWith("${tip()}|${tipHash()}|")) fail("stale work")
                blocks += makeBlock(tip() + 1, sha256Hex("$header:$nonce"), tipHash(), from, REWARD,
                    header.substringAfterLast("|"), nonce, bits)
                credit(from, 0, REWARD.toDouble())
                pending.clear()
                "Mined block #${tip()} (+$REWARD BRAH)"
            }
            "send" -> {
                if (!(amount > 0)) fail("amount must be positive")
                if (!isChecksummedAddress(to)) fail("bad recipient address")
                val a = assets.firstOrNull { it.id == asset } ?: fail("unknown asset")
                if (balance(from, asset) < amount) fail("insufficient balance")
                credit(from, asset, -amount); credit(to, asset, amount)
                "Sent $amount ${a.symbol}"
            }
            "burn" -> {
                if (!(amount > 0)) fail("amount must be positive")
                val a = assets.firstOrNull { it.id == asset } ?: fail("unknown asset")
                if (balance(from, asset) < amount) fail("insufficient balance")
                credit(from, asset, -amount)
                "Burned $amount ${a.symbol}"
            }
            "join" -> {
                // The bonus is paid once per address; a named referrer is paid once per address too,
                // also when the address joined before it took an invite.
                val ref = try { JsonParser.parseString(memo).asJsonObject.get("ref")?.asString } catch (e: Exception) { null }
                val payRef = ref != null && ref != from && isChecksummedAddress(ref) && from !in referred
                val bonus = from !in joined
                if (!bonus && !payRef) fail("already joined")
                if (bonus) { joined += from; credit(from, 0, 10.0) }
                if (payRef) { referred += from; credit(ref!!, 0, 5.0) }
                listOfNotNull("Joined (+10 BRAH)".takeIf { bonus }, "Referral paid (+5 BRAH)".takeIf { payRef }).joinToString("; ")
            }
            else -> fail("unknown op")
        }
        work.used = true
        if (op != "mine") pending += sha256Hex(sigHex)
        return result
    }

    // ---- helpers ----

    private fun fail(message: String): Nothing = throw RpcError(-32000, message)

    private fun tipHash(): String = blocks.last().get("hash").asString

    private fun credit(address: String, asset: Int, amount: Double) {
        balances[address to asset] = (balances[address to asset] ?: 0.0) + amount
    }

    private fun makeBlock(index: Int, hash: String, prev: String, miner: String, reward: Long, txRoot: String,
                      nonce: Long, bits: Int) = JsonObject().apply {
        addProperty("index", index); addProperty("hash", hash); addProperty("previous_hash", prev)
        addProperty("miner", miner); addProperty("reward", reward); addProperty("tx_root", txRoot)
        addProperty("nonce", nonce); addProperty("pow_bits", bits)
    }

    private fun verify(pub: ByteArray, msg: String, sigHex: String): Boolean = try {
        DilithiumSigner().apply {
            init(false, DilithiumPublicKeyParameters(DilithiumParameters.dilithium3,
                pub.copyOfRange(0, 32), pub.copyOfRange(32, pub.size)))
        }.verifySignature(msg.toByteArray(Charsets.UTF_8), unhex(sigHex))
    } catch (e: Exception) { false }

    private fun deriveAddress(pub: ByteArray): String {
        val body = hex(sha256(pub)).substring(0, 40)
        return "BRM" + body + sha256Hex("BRM$body").substring(0, 8)
    }

    private fun isChecksummedAddress(a: String): Boolean =
        ADDRESS.matches(a) && a.substring(43) == sha256Hex("BRM" + a.substring(3, 43)).substring(0, 8)

    private fun meetsPow(header: String, nonce: Long, bits: Int): Boolean {
        if (bits !in 0..256) return false
        val d = sha256("$header:$nonce".toByteArray(Charsets.UTF_8))
        return (0 until bits).all { i -> (d[i / 8].toInt() shr (7 - i % 8)) and 1 == 0 }
    }

    private fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
    private fun sha256Hex(s: String): String = hex(sha256(s.toByteArray(Charsets.UTF_8)))
    private fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }
    private fun unhex(s: String): ByteArray {
        require(s.length % 2 == 0) { "odd hex length" }
        return ByteArray(s.length / 2) { i ->
            val hi = Character.digit(s[2 * i], 16); val lo = Character.digit(s[2 * i + 1], 16)
            require(hi >= 0 && lo >= 0) { "bad hex" }
            (hi * 16 + lo).toByte()
        }
    }

    private companion object {
        const val GENESIS_HASH = "34ba978506a51f42077f23573801045b7ec9b82a43420ffe4b999deb5377eaf8"
        const val REWARD = 50L
        val ADDRESS = Regex("^BRM[0-9a-f]{48}\$")
    }
}
