/*
 * Holds the wallet's state for the screens: the active address and its keys, the password-sealed
 * vault of wallets, the lock settings, the RPC client and its chain check, balances, and the
 * signed operations (mine, send, burn, join, mesh relay) that go to the node.
 */
package com.talrilio.wallet.viewmodel

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.talrilio.wallet.ChainCheck
import com.talrilio.wallet.Constants
import com.talrilio.wallet.CryptoManager
import com.talrilio.wallet.DeviceJoinKey
import com.talrilio.wallet.DeviceWallets
import com.talrilio.wallet.KeyPair
import com.talrilio.wallet.VaultWallet
import com.talrilio.wallet.network.BrahRpc
import com.talrilio.wallet.sentinel.InviteGuard
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State lives in MutableStateFlows that the screens collect. Persisted values are read once from
 * the private wallet SharedPreferences at construction and written back with apply, so each change
 * must update both the prefs and the matching flow. Several members are internal so that helpers
 * such as RpcChainCheck can read and set them.
 */
class WalletViewModel(app: Application) : AndroidViewModel(app) {
    internal val prefs = app.getSharedPreferences("wallet", Context.MODE_PRIVATE)
    internal val cryptoManager = CryptoManager()

    /**
     * Read once from prefs. An empty string means no wallet has been activated yet, and
     * refreshBalances does nothing while it is blank.
     */
    internal val _address = MutableStateFlow(prefs.getString(KEY_ADDRESS, "") ?: "")
    val address: StateFlow<String> = _address
    internal val _status = MutableStateFlow("")
    val status: StateFlow<String> = _status
    private val _passwordPrompt = MutableStateFlow<VaultPasswordPrompt?>(null)
    val passwordPrompt: StateFlow<VaultPasswordPrompt?> = _passwordPrompt
    private val _lockOnOpen = MutableStateFlow(prefs.getBoolean(KEY_LOCK_ON_OPEN, false))
    val lockOnOpen: StateFlow<Boolean> = _lockOnOpen
    private val _sendLock = MutableStateFlow(prefs.getBoolean(KEY_SEND_LOCK, false))
    val sendLock: StateFlow<Boolean> = _sendLock
    private val _sessionUnlocked = MutableStateFlow(false)
    val sessionUnlocked: StateFlow<Boolean> = _sessionUnlocked
    /**
     * True once a sealed vault is stored in prefs; createVault sets it after sealing the first
     * vault.
     */
    private val _hasWalletPassword = MutableStateFlow(prefs.contains(KEY_VAULT))
    val hasWalletPassword: StateFlow<Boolean> = _hasWalletPassword
    /**
     * rpcUrlList always returns exactly one entry: the saved URL when it is not blank, otherwise
     * the public default.
     */
    internal val _rpcUrl = MutableStateFlow(rpcUrlList().first())
    val rpcUrl: StateFlow<String> = _rpcUrl
    internal val _referrerAddress = MutableStateFlow(prefs.getString(KEY_REFERRER, "") ?: "")
    internal val _mineStatus = MutableStateFlow("")
    val mineStatus: StateFlow<String> = _mineStatus
    private val _balances = MutableStateFlow<List<TokenBalance>>(emptyList())
    val balances: StateFlow<List<TokenBalance>> = _balances
    private val _mnemonic = MutableStateFlow("")
    val mnemonic: StateFlow<String> = _mnemonic
    /** The vault's rows while the password has opened it; null while it is closed. */
    private val _wallets = MutableStateFlow<List<VaultWallet>?>(null)
    val wallets: StateFlow<List<VaultWallet>?> = _wallets
    /** The vault's first wallet, by DeviceWallets.firstAddress. */
    private val _firstWallet = MutableStateFlow("")
    val firstWallet: StateFlow<String> = _firstWallet

    /**
     * The client is given a lambda that reads prefs, not a fixed list of URLs.
     */
    internal var rpc = BrahRpc { rpcUrlList() }
    /**
     * Set before a check starts, and resync starts no new check while it is true. The check runs
     * on an IO thread, hence Volatile.
     */
    @Volatile internal var chainCheckBusy = false

    /**
     * The operation waiting on a password prompt. It is read in submitVaultPassword and cleared by
     * dismissPasswordPrompt.
     */
    private var pendingAuth: AuthRequest? = null
    /**
     * Wallet and keys derived by startWallet, held until createVault seals them or the prompt is
     * dismissed.
     */
    private var pendingWallet: Pair<VaultWallet, KeyPair>? = null
    /**
     * Kept in memory after a Vault unlock, so addToVault can reseal the vault without asking for
     * the password again.
     */
    private var vaultPassword: String? = null

    /**
     * A chain check and a balance fetch start as soon as the view model exists. With no stored
     * address the fetch returns at once.
     */
    init {
        wireRpc(rpc)
        refreshBalances()
    }

    // ---- RPC and chain ----

    internal fun rpcUrlList(): List<String> =
        listOf(prefs.getString(KEY_RPC_URL, null)?.takeIf { it.isNotBlank() } ?: Constants.publicHttps())

    /** Starts the chain check of [rpc]'s current URL. */
    internal fun wireRpc(rpc: BrahRpc) {
        // Marked busy before the launch, so a resync arriving in between cannot start a second
        // check in parallel.
        chainCheckBusy = true
        // Only the first URL of the client is checked.
        val url = rpc.urls().first()
        viewModelScope.launch(Dispatchers.IO) { RpcChainCheck(url, this@WalletViewModel).run() }
    }

    fun resync() {
        if (!chainCheckBusy) wireRpc(rpc)
    }

    fun changeRpcUrl(url: String) {
        // Trimmed, then applied off the main thread.
        viewModelScope.launch(Dispatchers.IO) { applyRpcUrl(url.trim()) }
    }

    /** Refuses work lighter than the heaviest kept, and keeps the heavier. */
    @Synchronized
    internal fun acceptChain(url: String, work: Long): Boolean {
        // With nothing stored the kept work reads as 0. For example, with 500 kept: work 499 is
        // refused, 500 is accepted without a write, and 600 is accepted and stored.
        val kept = prefs.getLong(KEY_CHAIN_WORK, 0L)
        if (work < kept) return false
        if (work > kept) prefs.edit().putLong(KEY_CHAIN_WORK, work).apply()
        return true
    }

    fun refreshBalances() {
        val addr = _address.value
        // Without an address there is nothing to query.
        if (addr.isBlank()) return
        viewModelScope.launch {
            try {
                // A null reply ends the fetch and keeps the old balances. A reply that is not an
                // array throws and is swallowed below.
                val rows = withContext(Dispatchers.IO) { rpc.call("brah_getBalances", listOf(addr)) }?.asJsonArray
                    ?: return@launch
                val gson = Gson()
                // Each array element becomes a TokenBalance by Gson's field mapping, and the whole
                // list replaces the previous one.
                _balances.value = rows.map { gson.fromJson(it, TokenBalance::class.java) }
            } catch (_: Exception) {
                // The chain check reports an unreachable node.
            }
        }
    }

    // ---- Wallet creation and passwords ----

    fun createWallet() = startWallet(CryptoManager.newMnemonic())

    fun recoverWallet(phrase: String) {
        if (!CryptoManager.isValidMnemonic(phrase)) {
            _status.value = "Invalid recovery phrase"
            return
        }
        startWallet(phrase)
    }

    private fun startWallet(phrase: String) {
        // Keys and address are derived now, but nothing is stored until createVault runs with an
        // acceptable password.
        val (wallet, keys) = walletFor(phrase)
        pendingWallet = wallet to keys
        _passwordPrompt.value = VaultPasswordPrompt.Create(wallet.address)
    }

    private fun walletFor(phrase: String): Pair<VaultWallet, KeyPair> {
        val keys = cryptoManager.keysFromMnemonic(phrase)
        // Keys come from the phrase as given, while the vault row keeps the phrase as
        // normalizeMnemonic returns it.
        return VaultWallet(cryptoManager.deriveAddress(keys.publicKey), CryptoManager.normalizeMnemonic(phrase)) to keys
    }

    fun dismissPasswordPrompt() {
        // Clears the prompt along with everything waiting on it, so a cancelled send or an unsaved
        // new wallet is dropped.
        _passwordPrompt.value = null
        pendingAuth = null
        pendingWallet = null
    }

    fun submitVaultPassword(pw: String, pw2: String) {
        // Does nothing when no prompt is shown.
        when (val prompt = _passwordPrompt.value ?: return) {
            is VaultPasswordPrompt.Create -> createVault(pw, pw2)
            is VaultPasswordPrompt.Enter -> {
                // Read before dismissPasswordPrompt clears it, because the final branch may still
                // run it.
                val auth = pendingAuth
                dismissPasswordPrompt()
                // LaunchL2 is refused before the password is even checked, so a launch request
                // never reaches perform.
                if (prompt.purpose == PasswordPurpose.LaunchL2) {
                    _status.value = "L2 launches closed. Nothing was submitted."
                    return
                }
                // Every remaining purpose first needs the vault to decrypt with this password. A
                // wrong password and a missing vault both give Wrong password.
                val rows = openVault(pw) ?: run { _status.value = "Wrong password"; return }
                _status.value = ""
                when (prompt.purpose) {
                    // Turning the app lock either on or off also marks this session as unlocked.
                    PasswordPurpose.EnableAppLock, PasswordPurpose.DisableAppLock -> {
                        val on = prompt.purpose == PasswordPurpose.EnableAppLock
                        prefs.edit().putBoolean(KEY_LOCK_ON_OPEN, on).apply()
                        _sessionUnlocked.value = true
                        _lockOnOpen.value = on
                    }
                    PasswordPurpose.EnableSendLock, PasswordPurpose.DisableSendLock -> {
                        val on = prompt.purpose == PasswordPurpose.EnableSendLock
                        prefs.edit().putBoolean(KEY_SEND_LOCK, on).apply()
                        _sendLock.value = on
                    }
                    // Shows the phrase of the vault row that matches the active address, or an
                    // empty string when no row matches.
                    PasswordPurpose.ShowMnemonic ->
                        _mnemonic.value = rows.firstOrNull { CryptoManager.sameWalletAddress(it.address, _address.value) }
                            ?.mnemonic.orEmpty()
                    // The password stays in memory so that later adds can reseal the vault.
                    PasswordPurpose.Vault -> {
                        vaultPassword = pw
                        _wallets.value = rows
                        updateFirstWallet()
                    }
                    PasswordPurpose.AppUnlock -> _sessionUnlocked.value = true
                    else -> auth?.let { perform(it) }
                }
            }
        }
    }

    private fun createVault(pw: String, pw2: String) {
        // Length is checked first, so a 5-character pair that also differs reports the length
        // message.
        if (pw.length < 8) {
            _status.value = "Password must be at least 8 characters"
            return
        }
        if (pw != pw2) {
            _status.value = "Passwords do not match"
            return
        }
        // Without a wallet from startWallet there is nothing to seal, and the prompt stays open.
        val (wallet, keys) = pendingWallet ?: return
        // A one-row vault is sealed, and that row is also recorded as the first wallet.
        prefs.edit()
            .putString(KEY_VAULT, seal(DeviceWallets.encode(listOf(wallet)), pw))
            .putString(KEY_FIRST, wallet.address)
            .apply()
        _hasWalletPassword.value = true
        _sessionUnlocked.value = true
        // This clears pendingWallet, but its wallet and keys were already copied into locals
        // above.
        dismissPasswordPrompt()
        activate(wallet.address, keys)
        _status.value = "Wallet ready"
        claimJoin(wallet.address, keys, "Join")
    }

    /**
     * Only checks the password against the vault and marks the session as unlocked. The decrypted
     * rows are thrown away.
     */
    fun unlockWithPassword(pw: String): Boolean {
        if (openVault(pw) == null) {
            _status.value = "Wrong password"
            return false
        }
        _status.value = ""
        _sessionUnlocked.value = true
        return true
    }

    /** Asks for the password before a setting changes or the phrase shows. */
    fun requestPassword(purpose: PasswordPurpose) {
        // Only ShowMnemonic queues its own pendingAuth here. Other purposes rely on one set by
        // their caller, such as authorize or launchL2.
        if (purpose == PasswordPurpose.ShowMnemonic) pendingAuth = AuthRequest.ShowMnemonic
        _passwordPrompt.value = VaultPasswordPrompt.Enter(_address.value, purpose)
    }

    private fun activate(address: String, keys: KeyPair) {
        // Stores the address together with the hex secret and public keys in the form built by
        // DeviceWallets.signingMaterial. This lets cachedKeys sign later without the phrase.
        prefs.edit()
            .putString(KEY_ADDRESS, address)
            .putString(KEY_SIGNING, DeviceWallets.signingMaterial(CryptoManager.toHex(keys.secretKey), CryptoManager.toHex(keys.publicKey)))
            .apply()
        // The old wallet's phrase and balances are cleared before the address switches, so they
        // never show under the new address.
        _mnemonic.value = ""
        _balances.value = emptyList()
        _address.value = address
        updateFirstWallet()
        refreshBalances()
    }

    internal suspend fun cachedKeys(): KeyPair {
        // Throws when no key is stored or the stored text does not parse, so signing fails with No
        // signing key.
        val (secret, public) = DeviceWallets.parseStoredKey(prefs.getString(KEY_SIGNING, "").orEmpty())
            ?: throw IllegalStateException("No signing key")
        return KeyPair(CryptoManager.fromHex(public), CryptoManager.fromHex(secret))
    }

    private fun openVault(pw: String): List<VaultWallet>? {
        // A missing vault returns the same null as a wrong password.
        val sealed = prefs.getString(KEY_VAULT, null) ?: return null
        return try {
            // Three colon-separated hex parts in the order seal writes them: salt, IV, then
            // ciphertext with its tag.
            val (salt, iv, body) = sealed.split(":").map { CryptoManager.fromHex(it) }
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            // A wrong password gives a different key, so the GCM tag check fails in doFinal and
            // the catch returns null.
            cipher.init(Cipher.DECRYPT_MODE, vaultKey(pw, salt), GCMParameterSpec(128, iv))
            DeviceWallets.decode(String(cipher.doFinal(body), Charsets.UTF_8))
        } catch (_: Exception) {
            null
        }
    }

    private fun seal(plain: String, pw: String): String {
        // A fresh salt and IV are drawn on every seal, so resealing the same rows gives a
        // different string each time.
        val random = SecureRandom()
        val salt = ByteArray(16).also { random.nextBytes(it) }
        val iv = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, vaultKey(pw, salt), GCMParameterSpec(128, iv))
        return listOf(salt, iv, cipher.doFinal(plain.toByteArray(Charsets.UTF_8))).joinToString(":") { CryptoManager.toHex(it) }
    }

    /**
     * PBKDF2 with HMAC-SHA256 at 20,000 iterations produces a 256-bit AES key. The same password
     * and salt always give the same key, which is what lets openVault undo seal.
     */
    private fun vaultKey(pw: String, salt: ByteArray) = SecretKeySpec(
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(pw.toCharArray(), salt, 20_000, 256)).encoded,
        "AES",
    )

    // ---- Several wallets (DeviceWallets) ----

    private fun vaultAddresses() = _wallets.value.orEmpty().map { it.address }

    /**
     * Recomputed after activation, unlock, add and make-primary. While the vault is closed,
     * vaultAddresses is an empty list.
     */
    private fun updateFirstWallet() {
        _firstWallet.value = DeviceWallets.firstAddress(
            prefs.getString(KEY_FIRST, "").orEmpty(), _address.value, vaultAddresses(),
            prefs.getString(KEY_PREFERRED, "").orEmpty(),
        )
    }

    fun openWallet(target: String) {
        // Needs the opened vault, because the keys are rederived from the row's phrase.
        val rows = _wallets.value ?: return
        if (!DeviceWallets.canOpen(target, rows.map { it.address })) return
        // first throws if no row matches target by sameWalletAddress.
        val row = rows.first { CryptoManager.sameWalletAddress(it.address, target) }
        // The stored address passes through toBrahAddress before activation, and the keys come
        // from the row's phrase.
        activate(CryptoManager.toBrahAddress(row.address), walletFor(row.mnemonic).second)
    }

    fun makePrimary(target: String) {
        // promotePrimary decides the new first slot. The target is also saved, trimmed, as the
        // preferred first, which updateFirstWallet reads back.
        val first = DeviceWallets.promotePrimary(
            prefs.getString(KEY_FIRST, "").orEmpty(), _address.value, vaultAddresses(), target,
        )
        prefs.edit().putString(KEY_FIRST, first).putString(KEY_PREFERRED, target.trim()).apply()
        updateFirstWallet()
    }

    fun addNewWallet() = addToVault(CryptoManager.newMnemonic(), recovered = false)

    fun addFromPhrase(phrase: String) {
        if (!CryptoManager.isValidMnemonic(phrase)) {
            _status.value = "Invalid recovery phrase"
            return
        }
        // When recoverShouldAdd says no, the add stops with no status message.
        if (!DeviceWallets.recoverShouldAdd(_address.value, _firstWallet.value, vaultAddresses())) return
        addToVault(phrase, recovered = true)
    }

    private fun addToVault(phrase: String, recovered: Boolean) {
        // Both the opened rows and the remembered password are required; if either is missing,
        // nothing happens.
        val rows = _wallets.value ?: return
        val pw = vaultPassword ?: return
        val (wallet, keys) = walletFor(phrase)
        // Checked before adding so the status can tell a duplicate from a new row. The tests show
        // that add returns the list unchanged for the same address given with different case or
        // spacing.
        val alreadyInVault = DeviceWallets.canOpen(wallet.address, rows.map { it.address })
        val updated = try {
            DeviceWallets.add(rows, wallet)
        } catch (e: IllegalStateException) {
            _status.value = "Cannot add: ${e.message}"
            return
        }
        // The whole updated list is resealed with the remembered password and replaces the stored
        // vault.
        prefs.edit().putString(KEY_VAULT, seal(DeviceWallets.encode(updated), pw)).apply()
        _wallets.value = updated
        updateFirstWallet()
        _status.value = if (alreadyInVault) "Wallet already in the vault" else "Wallet added"
        // Only a recovered phrase can become active at once, and only when shouldOpenRecovered
        // agrees.
        if (recovered && DeviceWallets.shouldOpenRecovered(wallet.address, alreadyInVault, prefs.getString(KEY_PREFERRED, "").orEmpty())) {
            activate(wallet.address, keys)
        }
    }

    // ---- Operations ----

    fun mine() {
        // The mining result or error becomes the status. mineStatus is cleared afterwards in
        // either case, then balances refresh.
        viewModelScope.launch {
            _status.value = try {
                withContext(Dispatchers.Default) { mineResult(rpc) }
            } catch (e: Exception) {
                "Mining failed: ${e.message ?: "unknown error"}"
            }
            _mineStatus.value = ""
            refreshBalances()
        }
    }

    fun send(receiver: String, amount: Double?, assetId: Int) {
        val to = receiver.trim()
        // The checksum is checked before any password prompt, so a mistyped receiver never asks
        // for the password.
        if (!CryptoManager.isChecksummedAddress(to)) {
            _status.value = "Invalid receiver address"
            return
        }
        // null covers an amount that did not parse. Zero and negative amounts are refused too.
        if (amount == null || amount <= 0) {
            _status.value = "Amount must be positive"
            return
        }
        authorize(AuthRequest.SendTokens(to, amount, assetId), PasswordPurpose.Send)
    }

    fun burnBrahma(amount: Double) = authorize(AuthRequest.Burn(amount), PasswordPurpose.Burn)

    fun launchL2(name: String, symbol: String) {
        // Queued so the prompt has a request pending, but submitVaultPassword stops LaunchL2
        // before using it.
        pendingAuth = AuthRequest.LaunchL2(name, symbol)
        requestPassword(PasswordPurpose.LaunchL2)
    }

    /** Runs [request] now, or after the password when the send password is on. */
    private fun authorize(request: AuthRequest, purpose: PasswordPurpose) {
        // With the send lock off the request runs at once, and no pendingAuth is kept.
        if (!_sendLock.value) return perform(request)
        pendingAuth = request
        requestPassword(purpose)
    }

    private fun perform(request: AuthRequest) {
        // Only sends and burns do anything here. ShowMnemonic and LaunchL2 requests fall to else
        // and do nothing.
        when (request) {
            is AuthRequest.SendTokens -> submit("Send") {
                signSubmitOnce("send", to = request.receiver, amount = request.amount, assetId = request.assetId)
            }
            is AuthRequest.Burn -> submit("Burn") { signSubmitOnce("burn", amount = request.amount) }
            else -> Unit
        }
    }

    private fun submit(label: String, op: suspend () -> String) {
        viewModelScope.launch {
            // A progress text such as Send… shows until the node's answer or the error message
            // replaces it.
            _status.value = "$label…"
            _status.value = try {
                withContext(Dispatchers.Default) { op() }
            } catch (e: Exception) {
                "$label failed: ${e.message ?: "unknown error"}"
            }
            // Balances refresh after both success and failure.
            refreshBalances()
        }
    }

    fun acceptInvite(json: String) {
        if (!InviteGuard.accept(json.trim())) {
            _status.value = "Invite refused"
            return
        }
        // The referrer from the accepted invite is saved to prefs and to the flow before claimJoin
        // runs with no keys.
        val ref = JsonParser.parseString(json).asJsonObject["ref"].asString
        prefs.edit().putString(KEY_REFERRER, ref).apply()
        _referrerAddress.value = ref
        claimJoin(_address.value, null, "Invite accepted")
    }

    /**
     * Built from the public default URL, not the saved RPC URL. For example, a base ending in /
     * loses that slash before /join?ref= and the active address are appended.
     */
    fun referralLink(): String = "${Constants.publicHttps().trimEnd('/')}/join?ref=${_address.value}"

    /**
     * A JSON memo holding the referrer. device_pub and device_sig are added only when
     * DeviceJoinKey.proof returns a proof for the active address.
     */
    internal fun joinMemo(referrer: String): String = JsonObject().apply {
        addProperty("ref", referrer)
        DeviceJoinKey.proof(_address.value)?.let {
            addProperty("device_pub", it.compressedPub)
            addProperty("device_sig", it.signatureHex)
        }
    }.toString()

    /** Gets work from the node, solves it, signs and submits; returns the node's answer. */
    internal suspend fun signSubmitOnce(
        op: String,
        memo: String = "",
        from: String = _address.value,
        keys: KeyPair? = null,
        client: BrahRpc = rpc,
        to: String = "",
        amount: Double = 0.0,
        assetId: Int = 0,
    ): String {
        // Returns the node's reply as a string, or an empty string when the reply is null.
        val tx = signedTx(op, memo, from, keys, client, to, amount, assetId)
        return withContext(Dispatchers.IO) { client.call("brah_submit", listOf(tx)) }?.asString.orEmpty()
    }

    /** The signed transaction that [signSubmitOnce] submits, in the shape ChainCheck.meshPayloadOk grades. */
    internal suspend fun signedTx(
        op: String,
        memo: String = "",
        from: String = _address.value,
        keys: KeyPair? = null,
        client: BrahRpc = rpc,
        to: String = "",
        amount: Double = 0.0,
        assetId: Int = 0,
    ): JsonObject {
        // Work is requested for this op and sender. A null reply throws, which submit turns into a
        // failed status.
        val work = withContext(Dispatchers.IO) { client.call("brah_getWork", listOf(op, from)) }?.asJsonObject
            ?: throw IllegalStateException("No work from the node")
        val header = work["header"].asString
        val bits = work["pow_bits"].asInt
        // Keys passed in are used first; otherwise signSubmitKeyPair supplies them.
        val kp = keys ?: signSubmitKeyPair()
        return withContext(Dispatchers.Default) {
            val nonce = powNonce(header, bits)
            // The main message covers every field, including memo and bits. The legacy message
            // leaves out memo and pow_bits. A Double amount prints with a decimal, so an amount of
            // 2 appears as 2.0 in both strings.
            val message = "BRAHTX1|$op|$from|$to|$amount|$assetId|$memo|$header|$nonce|$bits"
            val legacy = "$op|$from|$to|$amount|$assetId|$header|$nonce"
            JsonObject().apply {
                addProperty("op", op)
                addProperty("from", from)
                addProperty("to", to)
                addProperty("amount", amount)
                addProperty("asset", assetId)
                addProperty("memo", memo)
                addProperty("_header", header)
                addProperty("pow_nonce", nonce)
                addProperty("pow_bits", bits)
                addProperty("public_key", CryptoManager.toHex(kp.publicKey))
                addProperty("signature", CryptoManager.toHex(messageSignature(kp, message.toByteArray(Charsets.UTF_8))))
                addProperty("legacy_signature", CryptoManager.toHex(legacySignature(kp, legacy.toByteArray(Charsets.UTF_8))))
            }
        }
    }

    /** Submits a signed transaction received from the mesh, once ChainCheck grades it. */
    internal suspend fun relayMeshTx(json: String) {
        // The payload is graded before anything is sent, so a refused payload never reaches the
        // node.
        if (!ChainCheck.meshPayloadOk(json)) {
            _status.value = "Mesh transaction refused"
            return
        }
        _status.value = try {
            // The JSON is parsed again and forwarded as it is. The node's reply or the error text
            // becomes the status.
            withContext(Dispatchers.IO) { rpc.call("brah_submit", listOf(JsonParser.parseString(json))) }?.asString.orEmpty()
        } catch (e: Exception) {
            "Relay failed: ${e.message ?: "unknown error"}"
        }
        refreshBalances()
    }

    /**
     * Keys into the wallet SharedPreferences. Renaming one would lose the value already stored
     * under the old name.
     */
    private companion object {
        const val KEY_ADDRESS = "address"
        const val KEY_VAULT = "vault"
        const val KEY_SIGNING = "signing_key"
        const val KEY_FIRST = "first_wallet"
        const val KEY_PREFERRED = "preferred_first"
        const val KEY_RPC_URL = "rpc_url"
        const val KEY_LOCK_ON_OPEN = "lock_on_open"
        const val KEY_SEND_LOCK = "send_lock"
        const val KEY_REFERRER = "referrer"
        const val KEY_CHAIN_WORK = "chain_work"
    }
}
