/*
 * Tells apart setting a new password from entering an existing one; both default to an empty
 * address and the Vault purpose.
 */
package com.talrilio.wallet.viewmodel

sealed class VaultPasswordPrompt {
    data class Create(val address: String = "", val purpose: PasswordPurpose = PasswordPurpose.Vault) : VaultPasswordPrompt()
    data class Enter(val address: String = "", val purpose: PasswordPurpose = PasswordPurpose.Vault) : VaultPasswordPrompt()
}
