/*
 * Signing keys for submissions come straight from cachedKeys.
 */
package com.talrilio.wallet.viewmodel

import com.talrilio.wallet.KeyPair

internal suspend fun WalletViewModel.signSubmitKeyPair(): KeyPair =
    cachedKeys()
