/*
 * Chooses the icon and its accessibility label from one boolean. The label names what a tap would
 * do, which is the opposite of the current state.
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

// Toggle icon for hiding or showing the L1 balances on the home screen.
@Composable
internal fun HomeScreenHideL1Icon(hideL1BalancesState: State<Boolean>) {
    // Reading the State through delegation subscribes this composable, so it recomposes when the
    // flag flips.
    val hideL1Balances by hideL1BalancesState
    Icon(
        imageVector = if (hideL1Balances) Icons.Default.VisibilityOff else Icons.Default.Visibility,
        contentDescription = if (hideL1Balances) "Show L1" else "Hide L1",
        tint = Color.DarkGray
    )
}
