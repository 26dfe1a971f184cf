/*
 * Signs the legacy message bytes with the pair's secret and public keys.
 */
package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.KeyPair

internal suspend fun WalletViewModel.legacySignature(keyPair: KeyPair, legacyMessage: ByteArray): ByteArray =
    cryptoManager.signMessage(keyPair.secretKey, legacyMessage, keyPair.publicKey)
