/*
 * Public endpoints built into the app: the public RPC URL from the build config and the wallet
 * download link served under it.
 */
package com.talrilio.wallet

object Constants {
    fun publicHttps(): String = BuildConfig.PUBLIC_RPC_URL

    fun shareDownloadUrl(): String = publicHttps().trimEnd('/') + "/download"
}
