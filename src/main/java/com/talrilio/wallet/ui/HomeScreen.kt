/*
 * Home tab: the address, the status line and the node's balances, L1 (the coin, id 0) and L2 (the
 * other ids) each behind its own hide toggle, the burn dialog and the L2 launch action.
 */
package com.talrilio.wallet.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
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
import com.talrilio.wallet.viewmodel.TokenBalance
import com.talrilio.wallet.viewmodel.WalletViewModel

/**
 * The elements are emitted straight into the caller's layout. WalletApp calls this inside its
 * scrolling Column, so everything here stacks vertically.
 */
@Composable
fun HomeScreen(viewModel: WalletViewModel) {
    val address by viewModel.address.collectAsState()
    val balances by viewModel.balances.collectAsState()
    // These states live only while Home is composed. Switching to another tab drops HomeScreen
    // from WalletApp's when, so on return the hide toggles, burn text and L2 fields start empty
    // again.
    val hideL1State = remember { mutableStateOf(false) }
    val hideL2State = remember { mutableStateOf(false) }
    // The amount stays raw text. The state objects themselves go to HomeScreenBurnButton, so that
    // button can read or write them.
    val burnAmountState = remember { mutableStateOf("") }
    val showBurnDialogState = remember { mutableStateOf(false) }
    var l2Name by remember { mutableStateOf("") }
    var l2Symbol by remember { mutableStateOf("") }

    Text("Address", style = MaterialTheme.typography.labelMedium)
    Text(address)
    StatusLine(viewModel)
    // Id 0 goes to L1, and every other id goes to L2. For example, balances with ids 0, 3 and 7
    // give L1 one row and L2 two. The toggle flips the flag, and the icon gets the same state to
    // show it.
    BalanceGroup("L1", balances.filter { it.id == 0 }, hideL1State.value, { hideL1State.value = !hideL1State.value }) {
        HomeScreenHideL1Icon(hideL1State)
    }
    BalanceGroup("L2", balances.filter { it.id != 0 }, hideL2State.value, { hideL2State.value = !hideL2State.value }) {
        HomeScreenHideL2Icon(hideL2State)
    }
    // New values come back through the balances flow, which recomposes this screen.
    OutlinedButton(onClick = { viewModel.refreshBalances() }) { Text("Refresh") }
    Button(onClick = { showBurnDialogState.value = true }) { Text("Burn BRAH") }
    // Closing the dialog in any way only clears the flag, not the typed amount. Reopening the
    // dialog shows the last text.
    if (showBurnDialogState.value) {
        AlertDialog(
            onDismissRequest = { showBurnDialogState.value = false },
            confirmButton = { HomeScreenBurnButton(viewModel, burnAmountState, showBurnDialogState) },
            dismissButton = { TextButton(onClick = { showBurnDialogState.value = false }) { Text("Cancel") } },
            title = { Text("Burn coins") },
            text = {
                OutlinedTextField(
                    value = burnAmountState.value,
                    onValueChange = { burnAmountState.value = it },
                    label = { Text("Amount to burn") },
                    singleLine = true,
                )
            },
        )
    }
    Text("Launch an L2 token", style = MaterialTheme.typography.titleSmall)
    OutlinedTextField(value = l2Name, onValueChange = { l2Name = it }, label = { Text("Token name") }, singleLine = true)
    OutlinedTextField(value = l2Symbol, onValueChange = { l2Symbol = it }, label = { Text("Token symbol") }, singleLine = true)
    // The current text is passed on each tap. The fields are neither checked nor cleared here.
    OutlinedButton(onClick = { viewModel.launchL2(l2Name, l2Symbol) }) { Text("Launch L2") }
}

@Composable
private fun BalanceGroup(
    title: String,
    rows: List<TokenBalance>,
    hidden: Boolean,
    onToggle: () -> Unit,
    icon: @Composable () -> Unit,
) {
    // The header and toggle stay visible even when the group is hidden or has no rows.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        IconButton(onClick = onToggle) { icon() }
    }
    if (!hidden) {
        // Each row reads "name: amount symbol". An empty list shows only the header.
        rows.forEach { Text("${it.name}: ${it.amount} ${it.symbol}") }
    }
}
