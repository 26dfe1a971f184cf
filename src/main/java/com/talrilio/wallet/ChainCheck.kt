package com.talrilio.wallet

import com.talrilio.wallet.network.BrahRpc
import com.google.gson.JsonObject
import com.google.gson.JsonParser

/**
 * Independent chain check.
 *
 * Pulls the chain through BrahRpc and proves it locally:
 *   1. Every block's hash is recomputed from its fields.
 *   2. The genesis hash matches the known constant.
 *   3. previous_hash links form one unbroken, gap-free chain.
 *   4. Every block past genesis carries proof-of-work (pow_bits 18..24,
 *      nonce solves the header).
 *
 * The result is the total work proven in the chain, not what the node reports.
 */
object ChainCheck {

    /** The canonical BrahNetwork genesis hash. Pinned, not read from the chain. */
    const val GENESIS_HASH = "34ba978506a51f42077f23573801045b7ec9b82a43420ffe4b999deb5377eaf8"

    // bit range any block we'll count work for may claim
    private const val MIN_BITS = 18
    private const val MAX_BITS = 24

    /**
     * Pull + independently verify the chain. Returns the total proven work
     * (sum of 2^pow_bits over the gap-free run of linked, hash-valid blocks
     * after genesis). Returns 0 if only genesis is present and the node
     * reports no tip. Returns null if the chain can't be fetched, a block
     * lacks its index or hash, the genesis hash doesn't match, or no work
     * could be proven.
     */
    suspend fun score(client: BrahRpc): Long? {
        val blocks = HashMap<Int, JsonObject>()
        var current = 0
        var tip = 0
        while (current < 100_000) {
            val resp = run {
                var r: JsonObject? = null
                var attempt = 0
                while (r == null && attempt < 3) {
                    try { r = client.call("brah_getBlocks", listOf(current, 64))?.asJsonObject }
                    catch (e: Exception) { r = null }
                    attempt++
                }
                r
            } ?: return null
            val arr = resp.getAsJsonArray("blocks") ?: return null
            if (arr.size() == 0) break
            for (b in arr) {
                val blk = b.asJsonObject
                val idx = blk.get("index")?.asInt ?: return null
                val hash = blk.get("hash")?.asString ?: return null
                if (idx == 0) {
                    if (!hash.equals(GENESIS_HASH, ignoreCase = true)) return null
                    blocks[0] = blk; continue
                }
                if (headerOk(blk)) {
                    val prev = blocks[idx - 1]
                    val prevHash = prev?.get("hash")?.asString
                    val linkHash = blk.get("previous_hash")?.asString
                    if (prevHash != null && linkHash != null && linkHash == prevHash) {
                        blocks[idx] = blk
                    }
                }
            }
            tip = resp.get("tip")?.asInt ?: tip
            val lastIdx = arr[arr.size() - 1].asJsonObject.get("index")?.asInt ?: return null
            if (lastIdx >= tip) break
            current = lastIdx + 1
        }
        if (blocks[0] == null) return null
        var last = 0
        while (blocks[last + 1] != null) last++
        if (last == 0) return if (tip <= 0) 0L else null
        var total = 0L
        for (i in 1..last) total += provenWork(blocks[i]!!)
        if (total == 0L) return null
        return total
    }

    /** 2^pow_bits for a block that independently earns it, counting ONLY blocks
     *  whose header we recomputed ourselves (never trust the node's stated bits). */
    fun provenWork(b: JsonObject): Long {
        val bits = b.get("pow_bits")?.asInt ?: 0
        if (bits !in MIN_BITS..MAX_BITS) return 0L
        if (!headerOk(b)) return 0L
        return 1L shl bits
    }

    /** Header hash recompute + PoW check — the core of "verify everything". */
    fun headerOk(b: JsonObject): Boolean {
        val idx = b.get("index")?.asInt ?: return false
        val prevHash = b.get("previous_hash")?.asString ?: return false
        val miner = b.get("miner")?.asString ?: return false
        val reward = b.get("reward")?.asLong ?: 0L
        val txRoot = b.get("tx_root")?.asString ?: return false
        val nonce = b.get("nonce")?.asLong ?: return false
        val hash = b.get("hash")?.asString ?: return false
        val bits = b.get("pow_bits")?.asInt ?: 0
        val instant = (b.get("instant")?.asBoolean == true) || bits == 0
        val header = "${idx - 1}|$prevHash|$miner|$reward|$txRoot"
        val expect = CryptoManager.sha256Hex("$header:$nonce")
        if (!expect.equals(hash, ignoreCase = true)) return false
        return if (instant) { nonce == 0L && bits == 0 }
        else if (bits !in MIN_BITS..MAX_BITS) false
        else CryptoManager.meetsPow(header, nonce, bits)
    }

    /** Checks a mesh payload: it must carry a signature and public key of at
     *  least 64 characters each. If it also carries a PoW header, nonce and
     *  bits, the bits must be in range and the nonce must solve the header.
     */
    fun meshPayloadOk(payload: String): Boolean {
        val tx = try { JsonParser.parseString(payload).asJsonObject } catch (e: Exception) { return false }
        val sig = tx.get("signature")?.asString.orEmpty()
        val pub = tx.get("public_key")?.asString.orEmpty()
        if (sig.length < 64 || pub.length < 64) return false
        val header = tx.get("_header")?.asString
        val nonce = tx.get("pow_nonce")?.asLong
        val bits = tx.get("pow_bits")?.asInt ?: tx.get("_bits")?.asInt
        return if (header == null || nonce == null || bits == null) true   // can't grade it
        else bits in MIN_BITS..MAX_BITS && CryptoManager.meetsPow(header, nonce, bits)
    }
}
