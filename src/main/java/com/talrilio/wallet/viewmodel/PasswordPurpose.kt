/*
 * Names why a password prompt is shown, for sensitive actions and for lock settings.
 */
package com.talrilio.wallet.viewmodel

enum class PasswordPurpose {
    Vault,
    AppUnlock,
    Send,
    Burn,
    LaunchL2,
    ShowMnemonic,
    EnableAppLock,
    EnableSendLock,
    DisableAppLock,
    DisableSendLock,
}
