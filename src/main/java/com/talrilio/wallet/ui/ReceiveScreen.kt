/*
 * Receive tab: the wallet's address and a button that copies it to the clipboard.
 */
package com.talrilio.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import com.talrilio.wallet.viewmodel.WalletViewModel

@Composable
fun ReceiveScreen(viewModel: WalletViewModel) {
    // Recomposes whenever the active address changes, for example after openWallet or after a new
    // wallet is activated.
    val address by viewModel.address.collectAsState()
    val context = LocalContext.current
    Text("Your address")
    Text(address)
    // The click copies the address read at the last composition. Before any wallet is activated
    // that address is empty, so an empty string is copied. The first argument of newPlainText is
    // only the clip's label.
    Button(onClick = {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText("Brahma Coin address", address))
    }) { Text("Copy address") }
}
