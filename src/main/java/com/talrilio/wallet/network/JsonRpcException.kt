/*
 * Signals a failed JSON-RPC exchange as an IllegalStateException that carries only a message.
 */
package com.talrilio.wallet.network

class JsonRpcException(message: String) : IllegalStateException(message)
