/*
 * Settings tab: the RPC URL and Manual Re-sync, the lock settings behind the password, the recovery
 * phrase, invites and the referral share, and the vault's wallets once the password has opened it.
 */
package com.talrilio.wallet.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.talrilio.wallet.CryptoManager
import com.talrilio.wallet.DeviceWallets
import com.talrilio.wallet.viewmodel.PasswordPurpose
import com.talrilio.wallet.viewmodel.WalletViewModel

/**
 * Every control only calls the view model. Password-guarded changes go through requestPassword,
 * which raises the prompt. Their results come back through the flows collected below.
 */
@Composable
fun SettingsScreen(viewModel: WalletViewModel) {
    val savedUrl by viewModel.rpcUrl.collectAsState()
    val lockOnOpen by viewModel.lockOnOpen.collectAsState()
    val sendLock by viewModel.sendLock.collectAsState()
    // Collected as a State object rather than delegated, because SettingsScreenMnemonicText is
    // handed the State itself.
    val mnemonicState = viewModel.mnemonic.collectAsState()
    val address by viewModel.address.collectAsState()
    // Keyed on savedUrl, so when the view model's URL changes the field resets to it and any
    // unapplied typing is discarded.
    var url by remember(savedUrl) { mutableStateOf(savedUrl) }
    var invite by remember { mutableStateOf("") }

    StatusLine(viewModel)
    Section("Node")
    OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), label = { Text("RPC URL") }, singleLine = true)
    Row {
        OutlinedButton(onClick = { viewModel.changeRpcUrl(url) }) { Text("Apply RPC URL") }
        TextButton(onClick = { viewModel.resync() }) { Text("Manual Re-sync") }
    }

    Section("Security")
    // The label shows the current setting, and the click asks for the purpose that flips it. The
    // flag only changes after submitVaultPassword has opened the vault with the password.
    TextButton(onClick = {
        viewModel.requestPassword(if (lockOnOpen) PasswordPurpose.DisableAppLock else PasswordPurpose.EnableAppLock)
    }) { Text("Lock on open: ${if (lockOnOpen) "On" else "Off"}") }
    TextButton(onClick = {
        viewModel.requestPassword(if (sendLock) PasswordPurpose.DisableSendLock else PasswordPurpose.EnableSendLock)
    }) { Text("Send password: ${if (sendLock) "On" else "Off"}") }
    TextButton(onClick = { viewModel.requestPassword(PasswordPurpose.ShowMnemonic) }) { Text("Show recovery phrase") }
    // Appears only after a ShowMnemonic password succeeds. Activating any wallet clears the phrase
    // again, which hides this text.
    if (mnemonicState.value.isNotEmpty()) SettingsScreenMnemonicText(mnemonicState)

    Section("Invites")
    OutlinedTextField(invite, { invite = it }, Modifier.fillMaxWidth(), label = { Text("Paste an invite") })
    OutlinedButton(onClick = { viewModel.acceptInvite(invite) }) { Text("Accept invite") }
    // Rebuilt only when the address changes, because referralLink reads the view model's current
    // address at call time.
    val referralLink = remember(address) { viewModel.referralLink() }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(referralLink, Modifier.weight(1f))
        SettingsScreenReferralCopyButton(referralLink, LocalContext.current)
    }

    Section("Wallets")
    WalletsSection(viewModel)
}

/**
 * While the vault is closed the wallets flow is null. In that case only Open wallets is shown and
 * the function returns before any rows are drawn.
 */
@Composable
private fun WalletsSection(viewModel: WalletViewModel) {
    val wallets by viewModel.wallets.collectAsState()
    val first by viewModel.firstWallet.collectAsState()
    val address by viewModel.address.collectAsState()
    var phrase by remember { mutableStateOf("") }
    val rows = wallets ?: run {
        OutlinedButton(onClick = { viewModel.requestPassword(PasswordPurpose.Vault) }) { Text("Open wallets") }
        return
    }
    // Each row offers Open unless it is already the active wallet, and Make primary unless it
    // already holds the first slot.
    rows.forEach { wallet ->
        val isFirst = DeviceWallets.isPreferredFirst(wallet.address, first)
        Text(wallet.address + if (isFirst) " (first)" else "")
        Row {
            if (!CryptoManager.sameWalletAddress(wallet.address, address)) {
                TextButton(onClick = { viewModel.openWallet(wallet.address) }) { Text("Open") }
            }
            if (!isFirst) TextButton(onClick = { viewModel.makePrimary(wallet.address) }) { Text("Make primary") }
        }
    }
    // Adding wallets is offered only when DeviceWallets.canManage allows it for the active address
    // and the current first wallet.
    if (DeviceWallets.canManage(address, first)) {
        OutlinedButton(onClick = { viewModel.addNewWallet() }) { Text("Add new wallet") }
        OutlinedTextField(phrase, { phrase = it }, Modifier.fillMaxWidth(), label = { Text("Phrase to add") })
        OutlinedButton(onClick = { viewModel.addFromPhrase(phrase) }) { Text("Add from phrase") }
    }
}

@Composable
private fun Section(title: String) {
    Text(title, style = MaterialTheme.typography.titleMedium)
}
