/*
 * Checks a signed invite payload and returns false, never throws, on any problem. accept reads the
 * required fields and rejects a bad address checksum, unsafe URLs, a stale timestamp or an
 * unlisted claim host. The public key must then derive to ref, and the signature must verify over
 * one of three message encodings.
 */
package com.talrilio.wallet.sentinel

import com.talrilio.wallet.Constants
import com.talrilio.wallet.CryptoManager
import com.google.gson.Gson
import com.google.gson.JsonObject
import kotlin.math.abs

object InviteGuard {
    private val gson = Gson()
    private val crypto = CryptoManager()
    /**
     * Read on every accept call; a blank value skips the claim-host check.
     */
    @Volatile var allowedRpc: String = ""

    /** Verify the invite's signature, freshness and that its claim host is an allowed RPC endpoint. */
    fun accept(payloadJson: String): Boolean = try {
        val o = gson.fromJson(payloadJson, JsonObject::class.java) ?: return false
        val ref = o["ref"]?.asString ?: return false
        val claim = o["claim"]?.asString ?: return false
        // apk is optional, and its value still goes through the URL check and into every signed
        // message.
        val apk = o["apk"]?.asString ?: ""
        val ts = o["ts"]?.asLong ?: return false
        val pk = o["public_key"]?.asString ?: return false
        val sig = o["signature"]?.asString ?: return false

        if (!CryptoManager.isChecksummedAddress(ref)) return false
        // reject unsafe claim/APK URLs
        if (!CryptoManager.isSafeClaimUrl(claim) || !CryptoManager.isSafeApkUrl(apk)) return false

        // anti-replay (invites are short-lived)
        val now = System.currentTimeMillis() / 1000
        // ts is in seconds: with now 1000 and ts 905 the gap is 95, so the invite is rejected.
        if (abs(now - ts) > 90) return false

        // When an allowed RPC is set, the claim host must match it or the public endpoint built
        // into the app.
        if (allowedRpc.isNotBlank() &&
            !CryptoManager.claimHostMatchesRpc(claim, allowedRpc) &&
            (Constants.publicHttps().isBlank() ||
                !CryptoManager.claimHostMatchesRpc(claim, Constants.publicHttps())))
            return false

        // Verify signature against the claimed identity's public key (address must match)
        val pub = CryptoManager.fromHex(pk)
        // Ties the key to ref, so a valid signature from some other key is still refused.
        if (!CryptoManager.sameWalletAddress(crypto.deriveAddress(pub), ref)) return false
        val sigBytes = CryptoManager.fromHex(sig)
        val canonical = CryptoManager.inviteCanonical(ref, claim, apk, ts)
        if (crypto.verify(pub, canonical, sigBytes)) return true
        // Also accept the legacy prefixed "|" forms.
        val msgBrm = "BRMINVITE|$ref|$claim|$apk|$ts".toByteArray(Charsets.UTF_8)
        // Same fields joined by pipes under a prefix, tried only after the canonical form fails to
        // verify.
        if (crypto.verify(pub, msgBrm, sigBytes)) return true
        val msgBtq = "BTQINVITE|$ref|$claim|$apk|$ts".toByteArray(Charsets.UTF_8)
        crypto.verify(pub, msgBtq, sigBytes)
    } catch (_: Exception) { false }
}
