/*
 * Shows the view model's status line, or nothing while it is empty.
 */
package com.talrilio.wallet.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.talrilio.wallet.viewmodel.WalletViewModel

/**
 * Every screen draws this same line, and they all read one shared status flow. A message set by
 * any action therefore shows on whichever screen is visible, until another action overwrites or
 * clears it.
 */
@Composable
internal fun StatusLine(viewModel: WalletViewModel) {
    val status by viewModel.status.collectAsState()
    if (status.isNotEmpty()) {
        Text(status, Modifier.padding(vertical = 8.dp), color = Color(0xFFFFCC66), style = MaterialTheme.typography.bodyMedium)
    }
}
