/*
 * Mines by submitting a single signed "mine" operation through the given client.
 */
package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.network.BrahRpc

internal suspend fun WalletViewModel.mineResult(client: BrahRpc): String {
    return signSubmitOnce(op = "mine", client = client)
}
