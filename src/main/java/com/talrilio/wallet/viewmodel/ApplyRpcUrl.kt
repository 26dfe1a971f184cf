/*
 * Switches the RPC endpoint only after the probed chain passes acceptChain, then persists it,
 * rebuilds the client and refreshes balances.
 */
package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.ChainCheck
import com.talrilio.wallet.network.BrahRpc

internal suspend fun WalletViewModel.applyRpcUrl(trimmed: String) {
    // Score the endpoint's chain before anything is saved.
    val probe = BrahRpc(listOf(if (trimmed.endsWith("/")) trimmed else "$trimmed/"))
    val observed = ChainCheck.score(probe)
    if (observed == null || !acceptChain(trimmed, observed)) {
        _status.value = "RPC URL refused. Chain is lighter than the one already kept."
        return
    }
    prefs.edit().putString("rpc_url", trimmed).apply()
    _rpcUrl.value = trimmed
    val newRpc = BrahRpc({ rpcUrlList() })
    wireRpc(newRpc)
    rpc = newRpc
    refreshBalances()
}
