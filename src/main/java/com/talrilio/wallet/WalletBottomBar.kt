/*
 * The wallet's tabs and the bottom bar that switches between them. The bar keeps the selected tab
 * itself and reports each choice through onSelect.
 */
package com.talrilio.wallet

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag

/**
 * The order of these entries is the order of the bar's items, left to right, because the bar walks
 * WalletTab.entries. Each entry's name is shown as its label and used in its test tag, so renaming
 * one changes both. WalletApp's when over WalletTab has no else branch, so a new entry also needs
 * a branch there.
 */
enum class WalletTab(val icon: ImageVector) {
    Home(Icons.Default.Home),
    Send(Icons.Default.Send),
    Receive(Icons.Default.KeyboardArrowDown),
    Mine(Icons.Default.Build),
    Settings(Icons.Default.Settings),
}

@Composable
fun WalletBottomBar(accent: Color, onSelect: (WalletTab) -> Unit) {
    // The bar keeps its own highlighted tab and never reads the caller's tab. Both start at Home,
    // and they stay in step only because each click sets this value and then calls onSelect.
    var selected by remember { mutableStateOf(WalletTab.Home) }
    NavigationBar(containerColor = Color(0xFF111111)) {
        // For example, the Send item gets the label "Send" and the test tag "tab_Send".
        WalletTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == selected,
                onClick = { selected = tab; onSelect(tab) },
                icon = { Icon(tab.icon, contentDescription = null) },
                label = { Text(tab.name) },
                modifier = Modifier.testTag("tab_${tab.name}"),
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Color.Black,
                    indicatorColor = accent,
                    selectedTextColor = accent,
                    unselectedIconColor = Color.Gray,
                    unselectedTextColor = Color.Gray,
                ),
            )
        }
    }
}
