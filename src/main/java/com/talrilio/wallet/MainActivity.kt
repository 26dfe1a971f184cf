/*
 * The app's only activity: gets the WalletViewModel and shows WalletApp in a dark Material theme.
 */
package com.talrilio.wallet

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.ViewModelProvider
import com.talrilio.wallet.viewmodel.WalletViewModel

class MainActivity : ComponentActivity() {
    // A factory of this activity's own application (the shared default one keeps the first it saw).
    private val viewModel: WalletViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(Modifier.fillMaxSize(), color = Color.Black, contentColor = Color.White) { WalletApp(viewModel) }
            }
        }
    }
}
