/*
 * Draws the wallet's top-level screen from the view model's state flows: onboarding when there is
 * no address, a lock screen when lock-on-open applies, and otherwise a scaffold whose bottom bar
 * switches tabs. A password dialog sits above all of these while the view model exposes a prompt
 * and the app is not locked. The dialog's text comes from passwordDialogCopy. Its buttons send the
 * typed passwords back through submitVaultPassword or dismissPasswordPrompt. Each collected flow
 * triggers recomposition when it changes, so the view model drives every screen switch.
 */
package com.talrilio.wallet

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.collectAsState
import com.talrilio.wallet.ui.AppLockScreen
import com.talrilio.wallet.ui.HomeScreen
import com.talrilio.wallet.ui.MineScreen
import com.talrilio.wallet.ui.OnboardingScreen
import com.talrilio.wallet.ui.ReceiveScreen
import com.talrilio.wallet.ui.SendScreen
import com.talrilio.wallet.ui.SettingsScreen
import com.talrilio.wallet.viewmodel.PasswordPurpose
import com.talrilio.wallet.viewmodel.VaultPasswordPrompt
import com.talrilio.wallet.viewmodel.WalletViewModel

/**
 * Every branch renders a screen chosen from the view model's flows, and the early returns below
 * stop the scaffold from drawing once onboarding or the lock screen has taken over.
 */
@Composable
fun WalletApp(viewModel: WalletViewModel) {
    val address by viewModel.address.collectAsState()
    // The selected tab lives only in this composition, not in the view model, so it starts again
    // at Home whenever WalletApp first enters composition.
    var tab by remember { mutableStateOf(WalletTab.Home) }
    val accent = Color(0xFF00FF88)
    // A null prompt means no dialog; a Create or Enter value opens one.
    val prompt by viewModel.passwordPrompt.collectAsState()
    val lockOnOpen by viewModel.lockOnOpen.collectAsState()
    val sessionUnlocked by viewModel.sessionUnlocked.collectAsState()
    val hasWalletPassword by viewModel.hasWalletPassword.collectAsState()
    // These hold the typed text. pw2 is only edited in the Create dialog, so Enter prompts always
    // submit it as an empty string.
    var pw by remember { mutableStateOf("") }
    var pw2 by remember { mutableStateOf("") }
    // For example, a non-blank address with lockOnOpen true, a password set and sessionUnlocked
    // false gives true. Once the session unlocks, it turns false and the dialog may show again.
    val appLocked = address.isNotBlank() && lockOnOpen && hasWalletPassword && !sessionUnlocked

    // Clear the entered passwords whenever a new prompt appears or the prompt goes away.
    LaunchedEffect(prompt) {
        // Keying on prompt resets both fields each time the prompt object changes, including when
        // it becomes null, so text never carries over between dialogs.
        pw = ""; pw2 = ""
    }

    // The password dialog is hidden while the lock screen is shown.
    if (!appLocked) {
        prompt?.let { p ->
            val isCreate = p is VaultPasswordPrompt.Create
            // This when has no else branch, so it compiles only because Create and Enter cover
            // every prompt type.
            val purpose = when (p) {
                is VaultPasswordPrompt.Create -> p.purpose
                is VaultPasswordPrompt.Enter -> p.purpose
            }
            // Destructuring assigns the triple in order: title, body text, then confirm-button
            // label.
            val (title, body, confirm) = passwordDialogCopy(isCreate, purpose)
            // Closing by back press or by tapping outside calls dismissPasswordPrompt, just as
            // Cancel does. Both buttons also clear the local fields themselves.
            AlertDialog(
                onDismissRequest = { viewModel.dismissPasswordPrompt() },
                confirmButton = {
                    TextButton(onClick = {
                        viewModel.submitVaultPassword(pw, pw2)
                        pw = ""; pw2 = ""
                    }) { Text(confirm) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        pw = ""; pw2 = ""
                        viewModel.dismissPasswordPrompt()
                    }) { Text("Cancel") }
                },
                title = { Text(title) },
                text = {
                    Column {
                        Text(body)
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = pw,
                            onValueChange = { pw = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true
                        )
                        // Only Create asks for confirmation; the view model gets both values and
                        // handles any check that they match.
                        if (isCreate) {
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = pw2,
                                onValueChange = { pw2 = it },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("Confirm password") },
                                visualTransformation = PasswordVisualTransformation(),
                                singleLine = true
                            )
                        }
                    }
                }
            )
        }
    }

    // This check follows the dialog block, so a prompt can still show over onboarding, because
    // appLocked is false while the address is empty.
    if (address.isEmpty()) {
        OnboardingScreen(viewModel)
        return
    }

    // This repeats the appLocked test without the address part, which is already known to be
    // non-empty here.
    if (lockOnOpen && hasWalletPassword && !sessionUnlocked) {
        AppLockScreen(viewModel)
        return
    }

    // The bottom bar's callback writes tab, and that recomposes the column below with the new
    // screen.
    Scaffold(
        bottomBar = { WalletBottomBar(accent) { tab = it } },
        containerColor = Color.Black
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // This when is exhaustive over WalletTab, so adding a tab needs a new branch here.
            when (tab) {
                WalletTab.Home -> HomeScreen(viewModel)
                WalletTab.Send -> SendScreen(viewModel)
                WalletTab.Receive -> ReceiveScreen(viewModel)
                WalletTab.Mine -> MineScreen(viewModel)
                WalletTab.Settings -> SettingsScreen(viewModel)
            }
        }
    }
}

/**
 * Returns title, body and confirm label for the dialog. Create text ignores purpose, and the other
 * purposes pick text per action.
 */
private fun passwordDialogCopy(
    isCreate: Boolean,
    purpose: PasswordPurpose
): Triple<String, String, String> {
    if (isCreate) {
        return Triple(
            "Create wallet password",
            "At least 8 characters. This password is never stored. It also locks extra wallets on this phone.",
            "Save password"
        )
    }
    // The else branch gives generic unlock text for any purpose not listed. The LaunchL2 entry
    // still has a confirm button, and that button calls submitVaultPassword like the others.
    return when (purpose) {
        PasswordPurpose.Send ->
            Triple("Confirm send", "Enter your wallet password to sign this send.", "Send")
        PasswordPurpose.Burn ->
            Triple("Confirm burn", "Enter your wallet password to permanently destroy this amount.", "Burn")
        PasswordPurpose.LaunchL2 ->
            Triple("L2 launches closed", "New L2 launches are closed. There is no burn-to-launch.", "OK")
        PasswordPurpose.ShowMnemonic ->
            Triple("Reveal recovery phrase", "Enter your wallet password to show the 24-word phrase.", "Show")
        PasswordPurpose.AppUnlock ->
            Triple("Unlock wallet", "Enter your wallet password.", "Unlock")
        PasswordPurpose.DisableAppLock ->
            Triple("Turn off lock on open", "Enter your wallet password to stop asking at open.", "Turn off")
        PasswordPurpose.DisableSendLock ->
            Triple("Turn off send password", "Enter your wallet password to send without asking.", "Turn off")
        else -> Triple("Wallet password", "Enter your wallet password.", "Unlock")
    }
}
