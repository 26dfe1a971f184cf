/*
 * Decides how many wallets a device vault may hold and which address fills the first slot, and
 * stores signing keys and vault rows as strings. Callers pass the vault as address lists or
 * VaultWallet lists. Every address comparison goes through CryptoManager.sameWalletAddress, and
 * returned addresses are normalized with toBrahAddress. placeholderAddress holds the core
 * first-slot rule, and firstAddress, promotePrimary and recoverShouldAdd build on it.
 */
package com.talrilio.wallet

/** Сохранение нескольких кошельков на одном устройстве до лимита (60). */
internal object DeviceWallets {

    const val SINGLE = 1
    const val MAX = 60

    const val KEY_MARK = "key:"

    /** Устройство с системным кошельком сети в vault может хранить до [MAX] кошельков. */
    fun isMultiWalletDevice(vaultAddresses: List<String>): Boolean =
        vaultAddresses.any {
            // The limit rises only when some vault entry matches this one fixed address, at any
            // position in the list.
            CryptoManager.sameWalletAddress(it, "BRM1Ge19737c9aa6f097f76cb609a84a6")
        }

    fun maxFor(vaultAddresses: List<String>): Int =
        if (isMultiWalletDevice(vaultAddresses)) MAX else SINGLE

    fun isStoredKey(stored: String): Boolean = stored.startsWith(KEY_MARK)

    /** Хранилище: key:secretHex:publicHex. */
    fun signingMaterial(secretHex: String, publicHex: String): String {
        // Both parts must be hex of exactly these lengths, otherwise IllegalArgumentException is
        // thrown. Lowercasing below makes the stored form independent of input case.
        require(secretHex.length == 8000 && secretHex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
        require(publicHex.length == 3904 && publicHex.all { it.isDigit() || it.lowercaseChar() in 'a'..'f' })
        return "$KEY_MARK${secretHex.lowercase()}:${publicHex.lowercase()}"
    }

    fun parseStoredKey(stored: String): Pair<String, String>? {
        if (!isStoredKey(stored)) return null
        val body = stored.removePrefix(KEY_MARK)
        val idx = body.indexOf(':')
        // Splits at the first colon. A colon at index 0 means an empty secret, and a missing colon
        // (-1) or a trailing colon means an empty public part; all three return null.
        if (idx <= 0 || idx >= body.lastIndex) return null
        return body.substring(0, idx) to body.substring(idx + 1)
    }

    fun canManage(activeAddress: String, firstWalletAddress: String): Boolean =
        firstWalletAddress.isNotBlank() &&
            activeAddress.isNotBlank() &&
            CryptoManager.sameWalletAddress(activeAddress, firstWalletAddress)

    /** Сид с этим адресом добавить в vault? (сценарий recover → «Добавить кошелёк») */
    fun recoverShouldAdd(
        activeAddress: String,
        firstWalletAddress: String,
        vaultAddresses: List<String>,
    ): Boolean {
        if (activeAddress.isBlank()) return false
        // Compares active with the computed first-slot address, not the raw stored one. With an
        // empty vault placeholderAddress returns active itself, so the result then rests only on
        // sameWalletAddress matching active with its own toBrahAddress form.
        return canManage(activeAddress, placeholderAddress(firstWalletAddress, activeAddress, vaultAddresses))
    }

    /** Совпадает ли адрес с непустым предпочтительным. */
    fun isPreferredFirst(address: String, preferred: String): Boolean =
        preferred.isNotBlank() &&
            CryptoManager.sameWalletAddress(address, preferred)

    /**
     * Предпочтительный адрес, если он в vault.
     * Иначе как [placeholderAddress].
     */
    fun firstAddress(
        storedFirst: String,
        activeAddress: String,
        vaultAddresses: List<String>,
        preferred: String,
    ): String {
        // Unlike promotePrimary, preferred is not trimmed before this check.
        if (preferred.isNotBlank() && vaultAddresses.any { CryptoManager.sameWalletAddress(it, preferred) }) {
            return CryptoManager.toBrahAddress(preferred)
        }
        return placeholderAddress(storedFirst, activeAddress, vaultAddresses)
    }

    /** Есть ли [target] в vault. */
    fun canOpen(target: String, vaultAddresses: List<String>): Boolean {
        if (target.isBlank()) return false
        // A blank target returns false before the vault is scanned.
        return vaultAddresses.any { CryptoManager.sameWalletAddress(it, target) }
    }

    /** Открыть сразу после recover? Учитывает добавление в уже существующий vault. */
    fun shouldOpenRecovered(
        address: String,
        alreadyInVault: Boolean,
        preferred: String,
    ): Boolean = alreadyInVault || isPreferredFirst(address, preferred)

    /**
     * Адрес первого слота: при пустом active — сохранённый; при одном кошельке в vault —
     * он, если active с ним совпадает; иначе сохранённый, если он в vault, либо active.
     */
    fun placeholderAddress(
        storedFirst: String,
        activeAddress: String,
        vaultAddresses: List<String>,
    ): String {
        fun inVault(list: List<String>, address: String): Boolean =
            address.isNotBlank() && list.any { CryptoManager.sameWalletAddress(it, address) }

        val active = activeAddress.trim()
        val stored = storedFirst.trim()
        // With no active address the stored value wins whatever the vault holds, and a blank
        // stored value yields an empty string.
        if (active.isBlank()) {
            return if (stored.isBlank()) "" else CryptoManager.toBrahAddress(stored)
        }
        val activeBrm = CryptoManager.toBrahAddress(active)
        if (vaultAddresses.isEmpty()) return activeBrm
        // With exactly one vault wallet, a matching active address returns the vault's own entry
        // in normalized form.
        if (vaultAddresses.size == 1) {
            return if (inVault(vaultAddresses, activeBrm)) {
                CryptoManager.toBrahAddress(vaultAddresses[0])
            } else {
                activeBrm
            }
        }
        // With several wallets the stored first address is kept only while it is still in the
        // vault. Otherwise active is used.
        if (stored.isNotBlank() && inVault(vaultAddresses, stored)) {
            return CryptoManager.toBrahAddress(stored)
        }
        return activeBrm
    }

    /** Предпочтительный адрес (после trim), если он в vault; иначе как [placeholderAddress]. */
    fun promotePrimary(
        storedFirst: String,
        activeAddress: String,
        vaultAddresses: List<String>,
        preferred: String,
    ): String {
        val pref = preferred.trim()
        if (pref.isNotBlank() && vaultAddresses.any { CryptoManager.sameWalletAddress(it, pref) }) {
            return CryptoManager.toBrahAddress(pref)
        }
        return placeholderAddress(storedFirst, activeAddress, vaultAddresses)
    }

    fun add(
        existing: List<VaultWallet>,
        wallet: VaultWallet,
    ): List<VaultWallet> {
        // A duplicate returns the list unchanged before the limit check, so re-adding never
        // throws.
        if (existing.any { CryptoManager.sameWalletAddress(it.address, wallet.address) }) {
            return existing
        }
        // The new address counts here, so adding the fixed address itself raises the limit. For
        // example, one ordinary existing wallet plus another ordinary one gives a limit of 1 with
        // size 1, so check fails with IllegalStateException.
        val limit = maxFor(existing.map { it.address } + wallet.address)
        check(existing.size < limit) { "$limit wallet limit" }
        return existing + wallet
    }

    /** Сериализация: строка на кошелёк, адрес и мнемоника через табуляцию. */
    fun encode(slots: List<VaultWallet>): String =
        slots.joinToString("\n") { slot ->
            "${slot.address.trim()}\t${slot.mnemonic.trim().replace("\n", " ")}"
        }

    fun decode(raw: String?): List<VaultWallet> {
        if (raw.isNullOrBlank()) return emptyList()
        // Each wallet sits on one line because encode replaces newlines in the mnemonic. Lines are
        // trimmed and blank ones skipped.
        return raw.lineSequence()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .map { line ->
                val tab = line.indexOf('\t')
                // Each row needs a non-empty address before the tab and a non-empty mnemonic after
                // it. One bad row makes the whole decode throw.
                require(tab > 0 && tab < line.lastIndex) { "bad vault row" }
                VaultWallet(
                    line.substring(0, tab),
                    line.substring(tab + 1),
                )
            }
            .toList()
    }
}
