/*
 * Drives MainActivity under Robolectric against a fresh BrahNode chain of three pre-mined blocks,
 * tapping through the screens and then checking both the texts shown and the node's own balances
 * and blocks. Each test starts its own node through the field initializers. launch() points
 * rpc_url at that node only while the setting is absent, so a URL chosen in Settings survives a
 * relaunch. Several tests close a scenario, clear the prefs and launch again, to act as a
 * restarted app or as a second wallet on the same chain. Every scenario that was opened is closed
 * in @After, and only then is the node stopped.
 */
package com.talrilio.wallet

import android.content.ClipboardManager
import android.content.Context
import android.util.Base64
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import brahnode.BrahNode
import com.google.gson.JsonObject
import com.talrilio.wallet.network.BrahRpc
import com.talrilio.wallet.sentinel.MeshFramer
import com.talrilio.wallet.viewmodel.WalletViewModel
import com.talrilio.wallet.viewmodel.relayMeshTxJob
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job tapped through MainActivity against the node stand-in, as a user would. */
@RunWith(RobolectricTestRunner::class)
class WalletAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * JUnit 4 makes a new instance for each test method, so each test gets a new chain at tip 3 on
     * its own loopback port.
     */
    private val node = BrahNode(premined = 3).start()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = app.getSharedPreferences("wallet", Context.MODE_PRIVATE)
    private val crypto = CryptoManager()
    private val pw = "correct horse"

    /**
     * Collects every launched scenario so stop() can close them, including those a test did not
     * close itself.
     */
    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After fun stop() {
        scenarios.forEach { it.close() }
        node.stop()
    }

    private fun launch(): ActivityScenario<MainActivity> {
        // Writes the setting only when it is absent, so a URL applied in Settings (heavy.url in
        // chainCheckAndRpcUrlChanges) is kept across a relaunch. After prefs.clear() it falls back
        // to this test's node.
        if (!prefs.contains("rpc_url")) prefs.edit().putString("rpc_url", node.url).commit()
        return ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }
    }

    private fun vm(s: ActivityScenario<MainActivity>): WalletViewModel {
        var model: WalletViewModel? = null
        // onActivity runs the block on the main thread before returning, so model is set by the
        // time it is read. The provider hands back the activity's existing WalletViewModel rather
        // than a new one.
        s.onActivity { model = ViewModelProvider(it)[WalletViewModel::class.java] }
        return model!!
    }

    private fun shows(text: String, substring: Boolean = false) =
        compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls until the text appears and throws if 30 seconds pass, which fails the test with a
     * timeout rather than a wrong assertion.
     */
    private fun waitFor(text: String, substring: Boolean = false) = compose.waitUntil(30_000) { shows(text, substring) }

    /**
     * Skips the node tagged tab_<text>, so click("Mine") taps the Mine button and not the Mine tab
     * with the same label.
     */
    private fun click(text: String) =
        compose.onNode(hasText(text) and !hasTestTag("tab_$text")).performSemanticsAction(SemanticsActions.OnClick)

    private fun type(label: String, value: String) = compose.onNodeWithText(label).performTextReplacement(value)

    private fun tab(name: String) = compose.onNodeWithTag("tab_$name").performSemanticsAction(SemanticsActions.OnClick)

    /** Types the password into the dialog and taps its [confirm] button. */
    private fun password(confirm: String, value: String = pw) {
        type("Password", value)
        // Limits the match to nodes inside a dialog, because labels such as Unlock or Send can
        // also appear on a button outside the dialog.
        compose.onNode(hasText(confirm) and hasAnyAncestor(isDialog())).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun unlockScreen(value: String) {
        type("Password", value)
        click("Unlock")
    }

    /** Onboarding with a new wallet, or with [phrase] when given; returns the address Home shows. */
    private fun createWallet(phrase: String? = null): String {
        if (phrase == null) click("Create wallet") else {
            type("Recovery phrase", phrase)
            click("Recover")
        }
        type("Password", pw)
        type("Confirm password", pw)
        click("Save password")
        // Waits for the status that begins with "Join · ", so the stored address read next is
        // already written and the join call has been made.
        compose.waitUntil(30_000) { shows("Join · ", substring = true) }
        val address = prefs.getString("address", "")!!
        assertTrue(shows(address))
        return address
    }

    /**
     * An address for a new random phrase that no test funds, so its balance starts at 0.
     */
    private fun newAddress() = crypto.deriveAddress(crypto.keysFromMnemonic(CryptoManager.newMnemonic()).publicKey)

    private fun clipboard() =
        (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    /**
     * runBlocking holds the test thread until ChainCheck has scored the given node's chain.
     */
    private fun score(n: BrahNode) = runBlocking { ChainCheck.score(BrahRpc(listOf(n.url))) }

    @Test
    fun onboardingShowsAtStartAndPasswordRules() {
        launch()
        waitFor("Create wallet")
        assertTrue(shows("Recover"))
        type("Recovery phrase", "abandon abandon ability")
        click("Recover")
        waitFor("Invalid recovery phrase")
        click("Create wallet")
        // A 5-character password fails the 8-character minimum before the confirmation check is
        // reached.
        type("Password", "short"); type("Confirm password", "short"); click("Save password")
        waitFor("Password must be at least 8 characters")
        type("Password", pw); type("Confirm password", "$pw!"); click("Save password")
        waitFor("Passwords do not match")
        click("Cancel")
        compose.waitForIdle()
        // Cancelling onboarding must leave neither an address nor a vault in prefs.
        assertFalse(prefs.contains("address") || prefs.contains("vault"))
        assertTrue(shows("Create wallet"))
    }

    @Test
    fun passwordLocksPhraseAndRestart() {
        val s = launch()
        val address = createWallet()
        val vault = prefs.getString("vault", "")!!
        assertTrue(DeviceWallets.parseStoredKey(prefs.getString("signing_key", "")!!) != null)
        tab("Settings")
        // A wrong password in the dialog must leave the switch at Off.
        click("Lock on open: Off"); password("Unlock", "wrong password")
        waitFor("Wrong password")
        assertTrue(shows("Lock on open: Off"))
        click("Lock on open: Off"); password("Unlock")
        waitFor("Lock on open: On")
        click("Send password: Off"); password("Unlock")
        waitFor("Send password: On")
        click("Show recovery phrase"); password("Show")
        val phrase = vm(s).mnemonic.value
        assertEquals(24, phrase.split(" ").size)
        // If the first word followed by a space is found in the vault, the phrase was stored as
        // plain text.
        assertFalse(vault.contains(phrase.split(" ")[0] + " "))
        waitFor(phrase)
        s.close()

        val locked = launch()
        waitFor("Wallet locked")
        unlockScreen("wrong password")
        waitFor("Wrong password")
        unlockScreen(pw)
        waitFor(address)
        tab("Settings")
        click("Lock on open: On"); password("Turn off")
        waitFor("Lock on open: Off")
        locked.close()
        launch()
        waitFor(address)

        // With prefs cleared, recovering from the 24-word phrase must derive the same address
        // again.
        prefs.edit().clear().commit()
        launch()
        assertEquals(address, createWallet(phrase))
    }

    @Test
    fun chainCheckAndRpcUrlChanges() {
        val s = launch()
        createWallet()
        // With 3 pre-mined blocks at 18 bits, the expected chain work is 3 shl 18 = 786432.
        compose.waitUntil(30_000) { prefs.getLong("chain_work", 0) == 3L shl 18 }
        assertEquals(3L shl 18, score(node))
        // Statuses that begin with "Node chain" or "Could not" are the failure texts, so neither
        // may appear here.
        assertFalse(vm(s).status.value.startsWith("Node chain") || vm(s).status.value.startsWith("Could not"))
        // light has 1 pre-mined block (1 shl 18) and heavy has 5 (5 shl 18), against the 3 shl 18
        // already kept. The first must be refused and the second accepted.
        val light = BrahNode(premined = 1).start()
        val heavy = BrahNode(premined = 5).start()
        tab("Settings")
        type("RPC URL", light.url); click("Apply RPC URL")
        waitFor("RPC URL refused. Chain is lighter than the one already kept.")
        assertEquals(node.url, prefs.getString("rpc_url", ""))
        type("RPC URL", heavy.url); click("Apply RPC URL")
        compose.waitUntil(30_000) { prefs.getString("rpc_url", "") == heavy.url }
        s.close()

        val restarted = launch()
        tab("Settings")
        waitFor(heavy.url)
        compose.waitUntil(30_000) { !vm(restarted).chainCheckBusy }
        // Both nodes are stopped only after the check at start-up is idle, so the Manual Re-sync
        // tap is what fails against heavy's closed port.
        heavy.stop(); light.stop()
        click("Manual Re-sync")
        waitFor("Could not read the chain. Tap Manual Re-sync.")
    }

    @Test
    fun mineSendBurnHideAndL2() {
        val walletA = launch()
        val a = createWallet()
        tab("Mine"); click("Mine")
        waitFor("Mined block #4", substring = true)
        // The stub records the submitter's address as the block's miner, and the chain work grows
        // by one block to 4 shl 18.
        assertEquals(a, node.block(4)["miner"].asString)
        assertEquals(4L shl 18, score(node))
        tab("Home")
        // 10 BRAH join bonus plus the 50 BRAH block reward = 60.
        waitFor("Brahma Coin: 60.0 BRAH")

        val phraseB = CryptoManager.newMnemonic()
        val b = crypto.deriveAddress(crypto.keysFromMnemonic(phraseB).publicKey)
        tab("Send")
        type("Receiver", "BRM123"); type("Amount", "2"); click("Send coins")
        waitFor("Invalid receiver address")
        type("Receiver", b); type("Amount", "-1"); click("Send coins")
        waitFor("Amount must be positive")
        // The two refused sends must not reach the node: the balance is still 60.
        assertEquals(60.0, node.balance(a), 0.0)
        type("Amount", "2"); click("Send coins")
        waitFor("Sent 2.0 BRAH")
        // 60 - 2 = 58, and b holds exactly the 2 sent.
        assertEquals(58.0, node.balance(a), 0.0)
        assertEquals(2.0, node.balance(b), 0.0)
        type("Amount", "1000"); click("Send coins")
        waitFor("Send failed: insufficient balance")
        tab("Receive"); click("Copy address")
        assertEquals(a, clipboard())

        tab("Home")
        click("Burn BRAH"); type("Amount to burn", "1"); click("Burn")
        // 58 - 1 burned = 57.
        waitFor("Brahma Coin: 57.0 BRAH")
        compose.onNodeWithContentDescription("Hide L1").performSemanticsAction(SemanticsActions.OnClick)
        compose.waitForIdle()
        assertFalse(shows("Brahma Coin", substring = true))
        assertTrue(shows("Lotus: 0.0 LOTUS"))
        compose.onNodeWithContentDescription("Show L1").performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Brahma Coin: 57.0 BRAH")

        type("Token name", "Moon"); type("Token symbol", "MOON"); click("Launch L2")
        waitFor("L2 launches closed")
        password("OK")
        waitFor("L2 launches closed. Nothing was submitted.")
        // Tip still 4, the block mined above, so the closed L2 launch added no block.
        assertEquals(4, node.tip())

        walletA.close()
        prefs.edit().clear().commit()
        launch()
        createWallet(phraseB)
        waitFor("Brahma Coin: 12.0 BRAH") // the 2 sent plus its join bonus
        // With the node down, the next mining attempt has nothing to talk to, so only a failure
        // text can appear.
        node.stop()
        tab("Mine"); click("Mine")
        waitFor("Mining failed", substring = true)
    }

    @Test
    fun sendPasswordPromptsFirst() {
        launch()
        createWallet()
        tab("Settings")
        click("Send password: Off"); password("Unlock")
        waitFor("Send password: On")
        tab("Send")
        type("Receiver", newAddress()); type("Amount", "3"); click("Send coins")
        waitFor("Confirm send")
        password("Send")
        waitFor("Sent 3.0 BRAH")
    }

    @Test
    fun inviteJoinAndReferralShare() {
        val s = launch()
        val b = createWallet()
        val keysA = crypto.keysFromMnemonic(CryptoManager.newMnemonic())
        val a = crypto.deriveAddress(keysA.publicKey)
        val other = crypto.keysFromMnemonic(CryptoManager.newMnemonic())
        fun invite(ts: Long, keys: KeyPair = keysA) = JsonObject().apply {
            addProperty("ref", a); addProperty("claim", node.url); addProperty("ts", ts)
            addProperty("public_key", CryptoManager.toHex(keys.publicKey))
            val msg = CryptoManager.inviteCanonical(a, node.url, "", ts)
            addProperty("signature", CryptoManager.toHex(crypto.signMessage(keys.secretKey, msg, keys.publicKey)))
        }.toString()
        val now = System.currentTimeMillis() / 1000
        tab("Settings")
        // Each is refused: the first is two minutes old, and the second is signed with a key whose
        // address is not the ref a. Neither may pay a.
        for (refused in listOf(invite(now - 120), invite(now, other))) {
            // Clearing the status makes the second waitFor wait for its own refusal instead of
            // matching the first one still on screen.
            vm(s)._status.value = ""
            type("Paste an invite", refused); click("Accept invite")
            waitFor("Invite refused")
        }
        assertEquals(0.0, node.balance(a), 0.0)
        type("Paste an invite", invite(now)); click("Accept invite")
        // b had already joined during onboarding, so the stub pays no second join bonus and only
        // the referral: a gets 5 and b stays at 10.
        waitFor("Invite accepted · Referral paid (+5 BRAH)")
        assertEquals(5.0, node.balance(a), 0.0)
        assertEquals(10.0, node.balance(b), 0.0)

        compose.onNodeWithContentDescription("Copy wallet link and your invite link")
            .performSemanticsAction(SemanticsActions.OnClick)
        val clip = clipboard()
        assertTrue(clip.contains(Constants.shareDownloadUrl()) && clip.contains("ref=$b"))
    }

    @Test
    fun walletsSectionKeepsTheOneWalletLimit() {
        val phrase = CryptoManager.newMnemonic()
        val s = launch()
        val a = createWallet(phrase)
        val key = prefs.getString("signing_key", "")
        tab("Settings")
        click("Open wallets"); password("Unlock")
        waitFor("$a (first)")
        click("Add new wallet")
        waitFor("Cannot add: 1 wallet limit")
        type("Phrase to add", phrase); click("Add from phrase")
        waitFor("Wallet already in the vault")
        assertEquals(1, vm(s).wallets.value!!.size)
        s.close()

        val restarted = launch()
        waitFor(a)
        assertEquals(key, prefs.getString("signing_key", ""))
        tab("Settings")
        click("Open wallets"); password("Unlock")
        waitFor("$a (first)")
        assertEquals(listOf(a), vm(restarted).wallets.value!!.map { it.address })
    }

    @Test
    fun relayMeshTransaction() {
        val walletA = launch()
        val a = createWallet()
        val receiver = newAddress()
        // A signs with its own key and then steps aside. After prefs are cleared, B is a different
        // wallet that only relays A's transaction.
        val tx = runBlocking { vm(walletA).signedTx("send", to = receiver, amount = 2.0) }
        walletA.close()
        prefs.edit().clear().commit()
        val walletB = launch()
        createWallet()
        fun relay(payload: JsonObject, answer: String) {
            vm(walletB).relayMeshTxJob(payload.toString())
            waitFor(answer)
        }
        // The stub marks work as used only after a submission succeeds, so these refused copies
        // leave tx's header free for the untampered relay below.
        relay(tx.deepCopy().apply { addProperty("signature", "ab") }, "Mesh transaction refused")
        vm(walletB)._status.value = ""
        // Changing pow_nonce breaks both the proof of work and the signed message, so this copy
        // must be refused too.
        relay(tx.deepCopy().apply { addProperty("pow_nonce", tx["pow_nonce"].asLong + 1) }, "Mesh transaction refused")
        // A still holds only its 10 join bonus, so neither tampered copy moved funds.
        assertEquals(10.0, node.balance(a), 0.0)
        relay(tx, "Sent 2.0 BRAH")
        assertEquals(8.0, node.balance(a), 0.0)
        assertEquals(2.0, node.balance(receiver), 0.0)

        // Each frame is read as "|"-separated fields. Field 1 must match across all frames and
        // field 3 must equal the frame count. Sorting by field 2 and joining the field 4 chunks
        // rebuilds the Base64 of the JSON.
        val frames = MeshFramer.encode(tx.toString()).map { String(it, Charsets.UTF_8).split("|") }
        assertTrue(frames.size > 1 && frames.all { it[1] == frames[0][1] && it[3] == frames.size.toString() })
        val b64 = frames.sortedBy { it[2].toInt() }.joinToString("") { it[4] }
        assertEquals(tx.toString(), String(Base64.decode(b64, Base64.NO_WRAP), Charsets.UTF_8))
    }
}
