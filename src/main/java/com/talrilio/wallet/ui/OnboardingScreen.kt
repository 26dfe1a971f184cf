/*
 * First screen while there is no wallet: create a new one or recover one from its 24-word phrase.
 * Both open the Create password dialog that WalletApp draws.
 */
package com.talrilio.wallet.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talrilio.wallet.viewmodel.WalletViewModel

/**
 * Both buttons only hand work to the view model, and the screen itself keeps nothing but the typed
 * phrase. A bad phrase or a later failure shows in the StatusLine at the bottom.
 */
@Composable
fun OnboardingScreen(viewModel: WalletViewModel) {
    // The typed phrase lives only in remembered composition state. It is never written anywhere,
    // so it is lost once this screen leaves composition.
    var phrase by remember { mutableStateOf("") }
    Column(
        Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Brahma Coin wallet", style = MaterialTheme.typography.headlineSmall)
        Text("Create a new wallet, or recover one from its 24-word recovery phrase.")
        // createWallet makes a fresh phrase and raises the Create password prompt. Nothing is
        // stored until that prompt gets a valid password.
        Button(onClick = { viewModel.createWallet() }, Modifier.fillMaxWidth()) { Text("Create wallet") }
        OutlinedTextField(
            value = phrase,
            onValueChange = { phrase = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Recovery phrase") },
        )
        // The phrase goes to recoverWallet as typed. An invalid phrase sets the status to Invalid
        // recovery phrase and opens no prompt.
        OutlinedButton(onClick = { viewModel.recoverWallet(phrase) }, Modifier.fillMaxWidth()) { Text("Recover") }
        StatusLine(viewModel)
    }
}
