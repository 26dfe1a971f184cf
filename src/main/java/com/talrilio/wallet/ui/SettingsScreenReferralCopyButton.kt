/*
 * Copies a share message to the system clipboard when its icon button is tapped. The click handler
 * joins the download URL from Constants with the given referral link, separated by blank lines and
 * short headings, and stores the text as a plain-text clip labelled with the wallet name.
 */
package com.talrilio.wallet.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.talrilio.wallet.Constants
import com.talrilio.wallet.R

@Composable
internal fun SettingsScreenReferralCopyButton(referralLink: String, context: Context) {
    // The lambda is keyed on both the link and the context, so it is rebuilt when either changes;
    // without both keys, a stale link or context could be used.
    val copyShare =
        remember(referralLink, context) {
            {
                val wallet = Constants.shareDownloadUrl()
                val composed =
                    "Download the Brahma Coin wallet:\n$wallet\n\n" +
                        "Invite:\n$referralLink"
                val cm =
                    context.getSystemService(Context.CLIPBOARD_SERVICE) as
                        ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("Brahma Coin wallet", composed))
            }
        }
    IconButton(onClick = copyShare) {
        Icon(
            painter = painterResource(R.drawable.share_outline_24),
            contentDescription = "Copy wallet link and your invite link",
            modifier = Modifier.size(24.dp),
        )
    }
}
