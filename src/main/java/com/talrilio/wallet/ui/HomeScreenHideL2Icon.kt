/*
 * Picks the icon and label from a single flag. When the flag is true, the crossed-out eye shows
 * and the label offers "Show L2".
 */
package com.talrilio.wallet.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.Color

// Toggle icon for hiding or showing the L2 balances on the home screen.
@Composable
internal fun HomeScreenHideL2Icon(hideL2BalancesState: State<Boolean>) {
    // Delegated reading ties recomposition to changes in the caller's state.
    val hideL2Balances by hideL2BalancesState
    Icon(
        imageVector = if (hideL2Balances) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (hideL2Balances) "Show L2" else "Hide L2",
        tint = Color.DarkGray
    )
}
