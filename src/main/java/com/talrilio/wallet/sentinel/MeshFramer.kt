/*
 * Splits a JSON string into numbered frames that share a random 8-character token, so a receiver
 * can group and order them.
 */
package com.talrilio.wallet.sentinel

import android.util.Base64
import java.util.UUID

object MeshFramer {
    private const val CHUNK = 120

    /** Split a JSON string into frames "BRAHF|token|seq|total|b64chunk". */
    fun encode(json: String): List<ByteArray> {
        val token = UUID.randomUUID().toString().take(8)
        val b64 = Base64.encodeToString(json.toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // Ceiling division: 250 Base64 characters give 3 frames of 120, 120 and 10; empty input
        // gives no frames.
        val total = (b64.length + CHUNK - 1) / CHUNK
        return (0 until total).map { seq ->
            val part = b64.substring(seq * CHUNK, minOf((seq + 1) * CHUNK, b64.length))
            "BRAHF|$token|$seq|$total|$part".toByteArray(Charsets.UTF_8)
        }
    }
}
