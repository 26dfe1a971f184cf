/*
 * Launches relayMeshTx on the view model's scope so callers need not suspend.
 */
package com.talrilio.wallet.viewmodel

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

fun WalletViewModel.relayMeshTxJob(json: String) {
    viewModelScope.launch {
        relayMeshTx(json)
    }
}
