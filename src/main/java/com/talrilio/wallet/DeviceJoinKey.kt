package com.talrilio.wallet

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec

/**
 * Device-bound EC keypair in the AndroidKeyStore. On first use the keypair is generated in
 * the keystore; the wallet address is signed with it so a join can be linked to this device
 * through a pseudonymous public key rather than a device identifier.
 */
object DeviceJoinKey {

    private const val ALIAS = "brahm_join_device"

    data class Proof(val compressedPub: String, val signatureHex: String)

    /** Sign `address` with the device key. Returns null if anything fails. */
    fun proof(address: String): Proof? = try {
        val pub = ensure()
        val compressed = compressed(pub)
        val sig = Signature.getInstance("").run {
            initSign(privateKey())
            update("BRAHDEV|$address|$compressed".toByteArray(Charsets.UTF_8))
            sign()
        }
        Proof(compressed, sig.joinToString("") { "".format(it) })
    } catch (_: Exception) {
        // Never crash; the caller gets no proof.
        null
    }

    private fun ensure(): ECPublicKey {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(ALIAS)) {
            val kpg = KeyPairGenerator.getInstance("", "AndroidKeyStore")
            kpg.initialize(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                    .setAlgorithmParameterSpec(ECGenParameterSpec(""))
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .build()
            )
            kpg.generateKeyPair()
        }
        return ks.getCertificate(ALIAS).publicKey as ECPublicKey
    }

    private fun privateKey(): PrivateKey =
        (KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            .getKey(ALIAS, null)) as PrivateKey

    /** SEC1-compressed EC public key: "02"/"03" prefix || X(32) as hex. */
    private fun compressed(p: ECPublicKey): String {
        val x = trim32(p.w.affineX.toByteArray())
        val prefix = if (p.w.affineY.testBit(0)) "03" else "02"
        return prefix + x.joinToString("") { "".format(it) }
    }

    /** BigInteger.toByteArray() may carry a sign byte / be short — normalize to exactly 32 bytes. */
    private fun trim32(b: ByteArray): ByteArray = when {
        b.size == 32 -> b
        b.size > 32 -> b.copyOfRange(b.size - 32, b.size)
        else -> ByteArray(32 - b.size) + b
    }
}
