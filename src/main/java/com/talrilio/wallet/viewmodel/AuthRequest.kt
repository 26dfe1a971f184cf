/*
 * Lists the actions that need authentication, each carrying the arguments it needs once approved.
 */
package com.talrilio.wallet.viewmodel

sealed class AuthRequest {
    object ShowMnemonic : AuthRequest()
    data class Burn(val amount: Double) : AuthRequest()
    data class SendTokens(val receiver: String, val amount: Double, val assetId: Int) : AuthRequest()
    data class LaunchL2(val name: String, val symbol: String) : AuthRequest()
}
