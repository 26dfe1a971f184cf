/*
 * Hashing, proof-of-work, addresses, URL checks, hex, the invite's canonical bytes, recovery
 * phrases and Dilithium3 keys. Addresses are "BRM" + 40 hex of SHA-256(public key) + an 8-hex
 * check; PoW is SHA-256("$header:$nonce") with at least `bits` leading zero bits. Keys come from
 * the phrase's BIP39 seed through Bouncy Castle's Dilithium3 key generation, in the layout that
 * LegacyDilithium3 signs and verifies with.
 */
package com.talrilio.wallet

import com.google.gson.JsonObject
import org.bouncycastle.crypto.digests.SHAKEDigest
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyGenerationParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumKeyPairGenerator
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPrivateKeyParameters
import org.bouncycastle.pqc.crypto.crystals.dilithium.DilithiumPublicKeyParameters
import org.web3j.crypto.MnemonicUtils
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom

class CryptoManager {

    companion object {
        fun sha256Hex(s: String): String =
            toHex(MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)))

        fun meetsPow(header: String, nonce: Long, bits: Int): Boolean {
            val hash = MessageDigest.getInstance("SHA-256")
                .digest("$header:$nonce".toByteArray(Charsets.UTF_8))
            return hasLeadingZeroBits(hash, bits)
        }

        /**
         * Tries nonces 0, 1, 2, … until "$preimage:$nonce" meets [bits], reporting the number of
         * hashes done every 65536 hashes. One digest and one digit buffer are reused throughout.
         */
        fun mineNonce(preimage: String, bits: Int, onProgress: (Long) -> Unit): Long {
            require(bits in 0..256) { "pow bits out of range" }
            val md = MessageDigest.getInstance("SHA-256")
            val prefix = "$preimage:".toByteArray(Charsets.UTF_8)
            val hash = ByteArray(md.digestLength)
            val digits = ByteArray(20)
            var nonce = 0L
            var hashes = 0L
            while (true) {
                // Decimal digits of the nonce, as "$nonce" would give them.
                var n = nonce
                var pos = digits.size
                do {
                    digits[--pos] = ('0'.code + (n % 10).toInt()).toByte()
                    n /= 10
                } while (n != 0L)
                md.update(prefix)
                md.update(digits, pos, digits.size - pos)
                md.digest(hash, 0, hash.size)
                hashes++
                if (hasLeadingZeroBits(hash, bits)) return nonce
                if (hashes and 0xFFFF == 0L) onProgress(hashes)
                check(nonce != Long.MAX_VALUE) { "nonce space exhausted" }
                nonce++
            }
        }

        fun sameWalletAddress(a: String, b: String): Boolean =
            a.isNotBlank() && b.isNotBlank() && toBrahAddress(a) == toBrahAddress(b)

        fun toBrahAddress(a: String): String {
            val t = a.trim()
            if (t.isBlank()) return ""
            return if (t.startsWith("BRM", ignoreCase = true)) {
                "BRM" + t.substring(3).lowercase()
            } else {
                "BRM" + t.lowercase()
            }
        }

        fun isChecksummedAddress(a: String): Boolean {
            if (!ADDRESS_SHAPE.matches(a)) return false
            val body = a.substring(3, 43)
            return a.substring(43) == addressCheck(body)
        }

        fun isSafeClaimUrl(url: String): Boolean {
            if (hasUnsafeChars(url)) return false
            val uri = parseUri(url) ?: return false
            val scheme = uri.scheme?.lowercase() ?: return false
            if (scheme != "http" && scheme != "https") return false
            if (uri.host.isNullOrEmpty()) return false
            return uri.rawUserInfo == null
        }

        fun isSafeApkUrl(url: String): Boolean {
            // The APK link is optional.
            if (url.isBlank()) return true
            if (hasUnsafeChars(url)) return false
            val uri = parseUri(url) ?: return false
            if (uri.scheme?.lowercase() != "https") return false
            if (uri.host.isNullOrEmpty()) return false
            return uri.rawUserInfo == null
        }

        fun rpcHost(url: String): String? {
            if (url.isBlank()) return null
            val host = parseUri(url.trim())?.host ?: return null
            return host.lowercase().ifEmpty { null }
        }

        /** [rpc] may be a URL or a bare host such as "127.0.0.1". */
        fun claimHostMatchesRpc(claim: String, rpc: String): Boolean {
            val claimHost = rpcHost(claim) ?: return false
            val rpcHostName = rpcHost(rpc) ?: rpc.trim().lowercase()
            return claimHost == rpcHostName
        }

        fun fromHex(hex: String): ByteArray {
            require(hex.length % 2 == 0) { "odd hex length" }
            val out = ByteArray(hex.length / 2)
            for (i in out.indices) {
                val hi = hexNibble(hex[2 * i])
                val lo = hexNibble(hex[2 * i + 1])
                out[i] = ((hi shl 4) or lo).toByte()
            }
            return out
        }

        fun toHex(bytes: ByteArray): String {
            val out = CharArray(bytes.size * 2)
            for (i in bytes.indices) {
                val v = bytes[i].toInt() and 0xff
                out[2 * i] = HEX_DIGITS[v ushr 4]
                out[2 * i + 1] = HEX_DIGITS[v and 0x0f]
            }
            return String(out)
        }

        /** {"apk":…,"claim":…,"ref":…,"ts":…}: keys in sorted order, no spaces. */
        fun inviteCanonical(ref: String, claim: String, apk: String, ts: Long): ByteArray {
            val o = JsonObject()
            o.addProperty("apk", apk)
            o.addProperty("claim", claim)
            o.addProperty("ref", ref)
            o.addProperty("ts", ts)
            return o.toString().toByteArray(Charsets.UTF_8)
        }

        /** 24 words from 32 random bytes. */
        fun newMnemonic(): String {
            val entropy = ByteArray(32)
            SecureRandom().nextBytes(entropy)
            return MnemonicUtils.generateMnemonic(entropy)
        }

        /** Trim, lowercase and collapse runs of whitespace to single spaces. */
        fun normalizeMnemonic(phrase: String): String =
            phrase.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }.joinToString(" ")

        fun isValidMnemonic(phrase: String): Boolean {
            val normalized = normalizeMnemonic(phrase)
            if (normalized.isEmpty()) return false
            return try {
                MnemonicUtils.validateMnemonic(normalized)
            } catch (_: Exception) {
                false
            }
        }
    }

    fun deriveAddress(pub: ByteArray): String {
        val body = toHex(MessageDigest.getInstance("SHA-256").digest(pub)).substring(0, 40)
        return "BRM" + body + addressCheck(body)
    }

    fun verify(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean =
        LegacyDilithium3.verify(pub, msg, sig)

    fun signMessage(secret: ByteArray, msg: ByteArray, pub: ByteArray): ByteArray {
        require(LegacyDilithium3.matches(secret, pub)) { "key pair mismatch" }
        return LegacyDilithium3.sign(secret, msg)
    }

    /** Same phrase, same keys: the BIP39 seed (empty passphrase) drives Dilithium3 key generation. */
    fun keysFromMnemonic(phrase: String): KeyPair {
        require(isValidMnemonic(phrase)) { "Invalid recovery phrase" }
        val seed = MnemonicUtils.generateSeed(normalizeMnemonic(phrase), "")
        val rnd = SeedStreamRandom(seed)
        val pair = DilithiumKeyPairGenerator().apply {
            init(DilithiumKeyGenerationParameters(rnd, DilithiumParameters.dilithium3))
        }.generateKeyPair()
        // Bouncy Castle 1.76 encodes the public key as rho || t1 and the secret key as
        // rho || key || tr || s1 || s2 || t0, the layout LegacyDilithium3 reads.
        val publicKey = (pair.public as DilithiumPublicKeyParameters).encoded
        val secretKey = (pair.private as DilithiumPrivateKeyParameters).encoded
        check(publicKey.size == LegacyDilithium3.PUBLIC_KEY_BYTES) { "unexpected public key size" }
        check(secretKey.size == LegacyDilithium3.SECRET_KEY_BYTES) { "unexpected secret key size" }
        return KeyPair(publicKey, secretKey)
    }
}

private val ADDRESS_SHAPE = Regex("^BRM[0-9a-f]{48}$")

private val HEX_DIGITS = "0123456789abcdef".toCharArray()

/** First 8 hex chars of sha256Hex("BRM" + body). */
private fun addressCheck(body: String): String =
    CryptoManager.sha256Hex("BRM$body").substring(0, 8)

private fun hasLeadingZeroBits(hash: ByteArray, bits: Int): Boolean {
    if (bits <= 0) return true
    if (bits > hash.size * 8) return false
    val fullBytes = bits / 8
    for (i in 0 until fullBytes) {
        if (hash[i].toInt() != 0) return false
    }
    val rest = bits % 8
    if (rest == 0) return true
    return (hash[fullBytes].toInt() and 0xff) ushr (8 - rest) == 0
}

private fun hasUnsafeChars(url: String): Boolean =
    url.any { it.isWhitespace() || it.isISOControl() }

private fun parseUri(url: String): URI? =
    try {
        URI(url)
    } catch (_: Exception) {
        null
    }

private fun hexNibble(c: Char): Int =
    when (c) {
        in '0'..'9' -> c - '0'
        in 'a'..'f' -> c - 'a' + 10
        in 'A'..'F' -> c - 'A' + 10
        else -> throw IllegalArgumentException("not a hex digit: '$c'")
    }

/** A SecureRandom whose output is the SHAKE256 stream of one seed, so key generation repeats. */
private class SeedStreamRandom(seed: ByteArray) : SecureRandom() {
    private val shake = SHAKEDigest(256).apply { update(seed, 0, seed.size) }

    @Synchronized
    override fun nextBytes(bytes: ByteArray) {
        if (bytes.isEmpty()) return
        shake.doOutput(bytes, 0, bytes.size)
    }
}
