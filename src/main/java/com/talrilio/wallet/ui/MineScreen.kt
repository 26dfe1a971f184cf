/*
 * Mine tab: a Mine button that runs one PoW mining round, the solver's progress and the status line.
 */
package com.talrilio.wallet.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.talrilio.wallet.viewmodel.WalletViewModel

@Composable
fun MineScreen(viewModel: WalletViewModel) {
    val mineStatus by viewModel.mineStatus.collectAsState()
    Button(onClick = { viewModel.mine() }) { Text("Mine") }
    if (mineStatus.isNotEmpty()) Text(mineStatus)
    StatusLine(viewModel)
}
