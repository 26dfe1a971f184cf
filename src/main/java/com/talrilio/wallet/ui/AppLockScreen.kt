/*
 * Renders a full-screen unlock form in which the typed password lives only in this composable's
 * remembered state and reaches the view model only when Unlock is pressed. The view model's status
 * flow then decides whether an error line appears under the button. A true result from
 * unlockWithPassword clears the field, while a false one leaves the text in place for editing.
 */
package com.talrilio.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.talrilio.wallet.viewmodel.WalletViewModel

@Composable
fun AppLockScreen(viewModel: WalletViewModel) {
    // Held with remember, which keeps it across recompositions but not across configuration
    // changes; it starts empty, so the button starts disabled.
    var password by remember { mutableStateOf("") }
    // Collecting the flow recomposes the screen whenever the view model publishes a new status
    // string.
    val status by viewModel.status.collectAsState()
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The icon is decorative, so accessibility services get no description for it.
        Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.size(64.dp), tint = Color(0xFF00FF88))
        Spacer(Modifier.height(16.dp))
        Text("Wallet locked", color = Color.White, style = MaterialTheme.typography.headlineSmall)
        Spacer(Modifier.height(8.dp))
        Text("Enter your wallet password to open Brahma Coin.", color = Color.Gray, textAlign = TextAlign.Center, style = MaterialTheme.typography.bodyMedium)
        Spacer(Modifier.height(24.dp))
        // PasswordVisualTransformation masks the characters on screen only, while password still
        // holds the plain text.
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color.White,
                unfocusedTextColor = Color.White,
                cursorColor = Color(0xFF00FF88),
                focusedBorderColor = Color(0xFF00FF88),
                unfocusedBorderColor = Color(0xFF222222)
            )
        )
        Spacer(Modifier.height(16.dp))
        // Disabled while the field is empty, so this button never calls unlockWithPassword with an
        // empty string.
        Button(
            onClick = { if (viewModel.unlockWithPassword(password)) password = "" },
            modifier = Modifier.fillMaxWidth(),
            enabled = password.isNotEmpty(),
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00FF88), contentColor = Color.Black)
        ) { Text("Unlock", fontWeight = FontWeight.Bold) }
        // This is an exact string match, so any other status, including other error text, shows
        // nothing here.
        if (status == "Wrong password") {
            Spacer(Modifier.height(12.dp))
            Text(status, color = Color(0xFFFF5544), style = MaterialTheme.typography.bodySmall)
        }
    }
}
