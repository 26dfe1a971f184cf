/*
 * Holds one asset's id, display name, symbol and amount as a value type.
 */
package com.talrilio.wallet.viewmodel

data class TokenBalance(val id: Int, val name: String, val symbol: String, val amount: Double)
