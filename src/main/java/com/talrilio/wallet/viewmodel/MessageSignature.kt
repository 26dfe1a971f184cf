/*
 * Signs message bytes with the key pair's secret key plus its public key.
 */
package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.KeyPair

internal suspend fun WalletViewModel.messageSignature(keyPair: KeyPair, messageBytes: ByteArray): ByteArray =
    cryptoManager.signMessage(keyPair.secretKey, messageBytes, keyPair.publicKey)
