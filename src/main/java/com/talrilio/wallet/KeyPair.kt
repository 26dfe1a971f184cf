/*
 * Holds a public key and a secret key as raw byte arrays.
 */
package com.talrilio.wallet

data class KeyPair(val publicKey: ByteArray, val secretKey: ByteArray)
