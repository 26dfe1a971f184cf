/*
 * Submits a one-shot "join" claim for a normalized address, signing with supplied keys or cached
 * ones, and reports the outcome in status under the caller's prefix.
 */
package com.talrilio.wallet.viewmodel

import androidx.lifecycle.viewModelScope
import com.talrilio.wallet.CryptoManager
import com.talrilio.wallet.KeyPair
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun WalletViewModel.claimJoin(address: String, keys: KeyPair?, prefix: String) {
    viewModelScope.launch {
        val addr = CryptoManager.toBrahAddress(address)
        try {
            // Cached keys are fetched on the Default dispatcher only when the caller passed none.
            val kp = keys ?: withContext(Dispatchers.Default) { claimJoinKeyPair() }
            val memo = joinMemo(_referrerAddress.value)
            val result = signSubmitOnce(
                op = "join",
                memo = memo,
                from = addr,
                keys = kp,
            )
            _status.value = "$prefix · $result"
            // Balances refresh only when the claimed address is the wallet currently open.
            if (CryptoManager.sameWalletAddress(addr, _address.value)) refreshBalances()
        } catch (e: Exception) {
            _status.value = "$prefix · Claim failed: ${e.message ?: "unknown error"}"
        }
    }
}
