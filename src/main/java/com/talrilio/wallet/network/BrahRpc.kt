/*
 * Blocking JSON-RPC 2.0 client over HTTP POST. Each call tries the node URLs in order: a network
 * failure moves on to the next URL and the last failure is rethrown when none answers; a reply
 * carrying "error" throws JsonRpcException with the node's message; otherwise "result" is returned.
 */
package com.talrilio.wallet.network

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicLong

class BrahRpc(val urls: () -> List<String>) {

    constructor(urls: List<String>) : this({ urls })

    fun call(method: String, params: List<Any?>): JsonElement? {
        val body = JsonObject().apply {
            addProperty("jsonrpc", "2.0")
            addProperty("id", requestIds.incrementAndGet())
            addProperty("method", method)
            add("params", gson.toJsonTree(params))
        }.toString().toByteArray(Charsets.UTF_8)

        var last: IOException? = null
        for (url in urls().map { it.trim() }.filter { it.isNotEmpty() }) {
            val reply = try {
                post(url, body)
            } catch (e: IOException) {
                last = e
                continue
            }
            val error = reply.get("error")
            if (error != null && !error.isJsonNull) throw JsonRpcException(errorMessage(error))
            val result = reply.get("result")
            return if (result == null || result.isJsonNull) null else result
        }
        throw last ?: IOException("No RPC URL configured")
    }
}

private val gson = Gson()

private val requestIds = AtomicLong()

private const val TIMEOUT_MS = 10_000

/** POSTs [body] to [url] and returns the reply object; any transport or parse failure is an IOException. */
private fun post(url: String, body: ByteArray): JsonObject {
    val conn = URL(url).openConnection() as? HttpURLConnection
        ?: throw IOException("Not an HTTP URL: $url")
    try {
        conn.requestMethod = "POST"
        conn.connectTimeout = TIMEOUT_MS
        conn.readTimeout = TIMEOUT_MS
        conn.doOutput = true
        conn.useCaches = false
        conn.setRequestProperty("Content-Type", "application/json")
        conn.setRequestProperty("Accept", "application/json")
        conn.setFixedLengthStreamingMode(body.size)
        conn.outputStream.use { it.write(body) }
        val code = conn.responseCode
        val stream = if (code in 200..299) conn.inputStream else conn.errorStream
        val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
        val reply = try {
            JsonParser.parseString(text).takeIf { it.isJsonObject }?.asJsonObject
        } catch (_: Exception) {
            null
        }
        // A non-2xx status still counts as the node's answer when it carries a JSON-RPC error.
        if (code !in 200..299 && reply?.get("error")?.isJsonNull == false) return reply
        if (code !in 200..299) throw IOException("HTTP $code from $url")
        return reply ?: throw IOException("Malformed JSON-RPC reply from $url")
    } finally {
        conn.disconnect()
    }
}

private fun errorMessage(error: JsonElement): String =
    when {
        error.isJsonObject -> {
            val message = error.asJsonObject.get("message")
            if (message != null && message.isJsonPrimitive) message.asString else error.toString()
        }
        error.isJsonPrimitive -> error.asString
        else -> error.toString()
    }
