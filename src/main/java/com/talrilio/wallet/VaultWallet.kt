/*
 * One row of the device vault: a wallet address and the recovery phrase it comes from.
 */
package com.talrilio.wallet

data class VaultWallet(val address: String, val mnemonic: String)
