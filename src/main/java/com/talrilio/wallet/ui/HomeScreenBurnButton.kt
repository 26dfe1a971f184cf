/*
 * Works only through two states owned by the caller: it parses the amount text, forwards a valid
 * amount to the view model, and resets both states so the dialog disappears.
 */
package com.talrilio.wallet.ui

import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color

import com.talrilio.wallet.viewmodel.WalletViewModel

// Confirm button of the burn dialog: burns a positive amount, then closes and clears the dialog.
@Composable
internal fun HomeScreenBurnButton(
    viewModel: WalletViewModel,
    burnAmountState: MutableState<String>,
    showBurnDialogState: MutableState<Boolean>
) {
    // Delegated vars write straight back to the caller's states, which is how closing and clearing
    // reach the dialog.
    var burnAmount by burnAmountState
    var showBurnDialog by showBurnDialogState
    Button(
        onClick = {
            val amount = burnAmount.toDoubleOrNull()
            if (amount != null && amount > 0) {
                viewModel.burnBrahma(amount)
            }
            showBurnDialog = false
            burnAmount = ""
        },
        colors = ButtonDefaults.buttonColors(
            containerColor = Color(0xFFFF5544),
            contentColor = Color.White
        )
    ) {
        Text("Burn")
    }
}
