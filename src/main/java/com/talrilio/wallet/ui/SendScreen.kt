/*
 * Send tab: receiver, amount and asset id, handed to the view model's send.
 */
package com.talrilio.wallet.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.talrilio.wallet.viewmodel.WalletViewModel

@Composable
fun SendScreen(viewModel: WalletViewModel) {
    var receiver by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    // Starts at 0, the same value the button falls back to when this field does not parse as an
    // integer.
    var asset by remember { mutableStateOf("0") }
    OutlinedTextField(receiver, { receiver = it }, Modifier.fillMaxWidth(), label = { Text("Receiver") }, singleLine = true)
    OutlinedTextField(amount, { amount = it }, Modifier.fillMaxWidth(), label = { Text("Amount") }, singleLine = true)
    OutlinedTextField(asset, { asset = it }, Modifier.fillMaxWidth(), label = { Text("Asset id") }, singleLine = true)
    // Parsing happens here, before send sees the values. A non-numeric amount becomes null, which
    // send rejects with Amount must be positive. An asset id such as 1.5 does not parse as an
    // integer and silently becomes 0. Whether the send runs at once or waits for a password is
    // decided by the send lock in the view model.
    Button(onClick = { viewModel.send(receiver, amount.trim().toDoubleOrNull(), asset.trim().toIntOrNull() ?: 0) }) {
        Text("Send coins")
    }
    StatusLine(viewModel)
}
