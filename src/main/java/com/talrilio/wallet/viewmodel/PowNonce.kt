/*
 * Finds a nonce meeting powBits, posting the running hash count to mine status.
 */
package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.CryptoManager

internal fun WalletViewModel.powNonce(preimage: String, powBits: Int): Long =
    CryptoManager.mineNonce(preimage, powBits) { hashes ->
        _mineStatus.value = "Solving PoW ($powBits bits)… $hashes hashes"
    }
