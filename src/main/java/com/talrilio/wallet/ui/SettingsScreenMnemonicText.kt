/*
 * Shows the mnemonic held in a Compose State as padded white italic body text.
 */
package com.talrilio.wallet.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp

@Composable
internal fun SettingsScreenMnemonicText(mnemonicState: State<String>) {
    // The value is read during composition, so this Text recomposes whenever the state changes.
    Text(
        mnemonicState.value,
        modifier = Modifier.padding(16.dp),
        color = Color.White,
        fontStyle = FontStyle.Italic,
        style = MaterialTheme.typography.bodyMedium,
    )
}
