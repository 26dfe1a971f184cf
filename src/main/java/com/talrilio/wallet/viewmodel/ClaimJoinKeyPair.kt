/*
 * Supplies the key pair for claims by returning cachedKeys unchanged.
 */
package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.KeyPair

internal suspend fun WalletViewModel.claimJoinKeyPair(): KeyPair =
    cachedKeys()
