/*
 * Remembers the host of the RPC whose chain was accepted, so invites are checked against it.
 */
package com.talrilio.wallet.sentinel

object SentinelRuntime {
    fun rememberRpcHost(host: String) {
        InviteGuard.allowedRpc = host
    }
}
