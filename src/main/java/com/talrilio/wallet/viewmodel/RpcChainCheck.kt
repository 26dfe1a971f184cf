package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.ChainCheck
import com.talrilio.wallet.CryptoManager
import com.talrilio.wallet.network.BrahRpc
import com.talrilio.wallet.sentinel.SentinelRuntime

/**
 * Checks that the RPC at [url] reports the coin's expected chain and updates the status to match.
 * Always clears [WalletViewModel.chainCheckBusy] when done, even on failure.
 */
internal class RpcChainCheck(private val url: String, private val model: WalletViewModel) {
    suspend fun run() {
        try {
            // The probe client is built over this one URL alone, so the chain id it reads comes
            // from this node.
            val probe = BrahRpc(listOf(url))
            val chainId = ChainCheck.score(probe)
            when {
                // The cases are tried in order: an id that acceptChain rejects falls to the
                // mismatch case, and acceptChain is never called when no id came back.
                chainId != null && model.acceptChain(url, chainId) -> {
                    // Clear a prior mismatch warning on a good value, but leave any other status as it is.
                    if (model._status.value.startsWith("Node chain")) model._status.value = "Live"
                    // The host is remembered only after the chain is accepted, and only when
                    // rpcHost returns a non-null value.
                    CryptoManager.rpcHost(url)?.let { SentinelRuntime.rememberRpcHost(it) }
                }
                chainId == null -> model._status.value = "Could not read the chain. Tap Manual Re-sync."
                else -> model._status.value = "Node chain does not match this coin"
            }
        } finally {
            model.chainCheckBusy = false
        }
    }
}
