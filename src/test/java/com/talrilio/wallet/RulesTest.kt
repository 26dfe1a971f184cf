/*
 * Unit tests that drive ChainCheck, CryptoManager, InviteGuard and DeviceWallets directly and
 * assert where each one switches from accepting to refusing. Each test starts from a valid
 * baseline and uses a small local helper to change one field at a time, so every assertFalse
 * isolates a single broken rule. InviteGuard.allowedRpc is global state, so the invite test sets
 * it step by step and restores it to empty at the end.
 */
package com.talrilio.wallet

import brahnode.BrahNode
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.talrilio.wallet.sentinel.InviteGuard
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules under the jobs, through the first commit's own callers of CryptoManager. */
class RulesTest {
    private val crypto = CryptoManager()

    @Test
    fun chainCheckGradesBlocksAndMeshPayloads() {
        // Block 1 of a BrahNode is the valid baseline that every check below starts from.
        val block = BrahNode(premined = 1).block(1)
        assertTrue(ChainCheck.headerOk(block))
        // deepCopy leaves block untouched, so each assertion differs from the baseline in exactly
        // one field, stored as a string.
        fun changed(key: String, value: Any) = block.deepCopy().apply { add(key, JsonPrimitive(value.toString())) }
        assertFalse(ChainCheck.headerOk(changed("miner", "someone")))
        assertFalse(ChainCheck.headerOk(changed("nonce", block["nonce"].asLong + 1)))
        // Both a lower and a higher pow_bits than the block's own fail.
        assertFalse(ChainCheck.headerOk(changed("pow_bits", 17)))
        assertFalse(ChainCheck.headerOk(changed("pow_bits", 25)))

        // The header is assembled from the block's own fields, so the block's nonce is the one
        // that passes at 18 bits and nonce plus one fails.
        val header = "0|${block["previous_hash"].asString}|premine|50|${block["tx_root"].asString}"
        // By default the signature and public key are each 80 hex characters long; the cases below
        // cut one of them to 2 characters.
        fun payload(sig: String = "ab".repeat(40), pub: String = "cd".repeat(40), nonce: Long = block["nonce"].asLong) =
            JsonObject().apply {
                addProperty("signature", sig); addProperty("public_key", pub)
                addProperty("_header", header); addProperty("pow_nonce", nonce); addProperty("pow_bits", 18)
            }.toString()
        assertTrue(ChainCheck.meshPayloadOk(payload()))
        assertFalse(ChainCheck.meshPayloadOk(payload(nonce = block["nonce"].asLong + 1)))
        assertFalse(ChainCheck.meshPayloadOk(payload(sig = "ab")))
        assertFalse(ChainCheck.meshPayloadOk(payload(pub = "cd")))
    }

    @Test
    fun phraseGivesSameKeysAndChecksummedAddress() {
        val phrase = CryptoManager.newMnemonic()
        val keys = crypto.keysFromMnemonic(phrase)
        // Deriving keys from the same phrase twice must give byte-identical keys.
        val again = crypto.keysFromMnemonic(phrase)
        assertArrayEquals(keys.publicKey, again.publicKey)
        assertArrayEquals(keys.secretKey, again.secretKey)
        assertTrue(LegacyDilithium3.matches(keys.secretKey, keys.publicKey))
        val address = crypto.deriveAddress(keys.publicKey)
        assertNotEquals(address, crypto.deriveAddress(crypto.keysFromMnemonic(CryptoManager.newMnemonic()).publicKey))
        assertTrue(CryptoManager.isChecksummedAddress(address))
        // Flips the character at index 10 between a and b, so the checksum must catch a change of
        // a single character.
        val changed = address.substring(0, 10) + (if (address[10] == 'a') 'b' else 'a') + address.substring(11)
        assertFalse(CryptoManager.isChecksummedAddress(changed))
        // Inserting x before the first space corrupts the first word, so keysFromMnemonic must
        // throw IllegalArgumentException.
        val mistyped = phrase.replaceFirst(" ", "x ")
        assertThrows(IllegalArgumentException::class.java) { crypto.keysFromMnemonic(mistyped) }
    }

    @Test
    fun inviteGuardAcceptsOnlyFreshInvitesSignedByRef() {
        val keys = crypto.keysFromMnemonic(CryptoManager.newMnemonic())
        val other = crypto.keysFromMnemonic(CryptoManager.newMnemonic())
        val ref = crypto.deriveAddress(keys.publicKey)
        val claim = "http://127.0.0.1:8545/"
        // Seconds, the unit that ts uses in the signed message.
        val now = System.currentTimeMillis() / 1000
        // Builds a signed invite. By default the signature covers inviteCanonical of the same
        // fields, and message lets a test sign different bytes instead.
        fun invite(
            ts: Long = now, signer: KeyPair = keys, r: String = ref, c: String = claim, apk: String = "",
            message: ByteArray = CryptoManager.inviteCanonical(r, c, apk, ts),
        ) = JsonObject().apply {
            addProperty("ref", r); addProperty("claim", c); addProperty("apk", apk); addProperty("ts", ts)
            addProperty("public_key", CryptoManager.toHex(signer.publicKey))
            addProperty("signature", CryptoManager.toHex(crypto.signMessage(signer.secretKey, message, signer.publicKey)))
        }.toString()

        // With allowedRpc empty, the default claim host is accepted.
        InviteGuard.allowedRpc = ""
        assertTrue(InviteGuard.accept(invite()))
        // Two other message forms over the same fields are accepted as well.
        assertTrue(InviteGuard.accept(invite(message = "BRMINVITE|$ref|$claim||$now".toByteArray())))
        assertTrue(InviteGuard.accept(invite(message = "BTQINVITE|$ref|$claim||$now".toByteArray())))
        // An invite whose timestamp is 91 seconds old is refused.
        assertFalse(InviteGuard.accept(invite(ts = now - 91)))
        assertFalse(InviteGuard.accept(invite(signer = other)))
        // Changing the last character of ref breaks its match with the signer's key.
        assertFalse(InviteGuard.accept(invite(r = ref.dropLast(1) + if (ref.last() == '0') '1' else '0')))
        // A non-HTTP claim and a local file apk are both refused.
        assertFalse(InviteGuard.accept(invite(c = "javascript:alert(1)")))
        assertFalse(InviteGuard.accept(invite(apk = "file:///sdcard/wallet.apk")))
        InviteGuard.allowedRpc = "node.example"
        // Once allowedRpc names a host, only claims to that host pass, and any other host is
        // refused.
        assertFalse(InviteGuard.accept(invite()))
        InviteGuard.allowedRpc = "127.0.0.1"
        assertTrue(InviteGuard.accept(invite()))
        assertFalse(InviteGuard.accept(invite(c = "http://192.168.168.16:8545/")))
        InviteGuard.allowedRpc = ""
    }

    @Test
    fun deviceWalletsLimitAndFirstSlot() {
        // A fixed prefix followed by a 48-digit hex counter, so addr(1) is the prefix, 47 zeros,
        // then 1.
        fun addr(i: Int) = "BRM" + "%048x".format(i)
        val one = listOf(VaultWallet(addr(1), "one"))
        // Adding the same address in lower case with a leading space returns the list unchanged.
        assertEquals(one, DeviceWallets.add(one, VaultWallet(" " + addr(1).replace("BRM", "brm"), "one")))
        assertEquals("1 wallet limit", assertThrows(IllegalStateException::class.java) {
            DeviceWallets.add(one, VaultWallet(addr(2), "two"))
        }.message)
        // From this starting row instead, 59 more fit for a total of 60, and the next add throws.
        var vault = listOf(VaultWallet("BRM1Ge19737c9aa6f097f76cb609a84a6", "system"))
        for (i in 1..59) vault = DeviceWallets.add(vault, VaultWallet(addr(i), "w$i"))
        assertEquals(60, vault.size)
        assertThrows(IllegalStateException::class.java) { DeviceWallets.add(vault, VaultWallet(addr(60), "w60")) }
        // encode and decode round-trip all 60 rows.
        assertEquals(vault, DeviceWallets.decode(DeviceWallets.encode(vault)))

        val several = listOf(addr(1), addr(2), addr(3))
        // With several rows, the first argument is kept when it is in the list, and the second
        // replaces it only when it is not (addr(9) gives addr(3)). With a one-row list, the second
        // wins even when it is absent from the list (addr(4)).
        assertEquals(addr(2), DeviceWallets.placeholderAddress(addr(2), "", several))
        assertEquals("", DeviceWallets.placeholderAddress("", "", several))
        assertEquals(addr(1), DeviceWallets.placeholderAddress(addr(9), addr(1).lowercase().replace("brm", "BRM"), listOf(addr(1))))
        assertEquals(addr(4), DeviceWallets.placeholderAddress(addr(1), addr(4), listOf(addr(1))))
        assertEquals(addr(2), DeviceWallets.placeholderAddress(addr(2), addr(3), several))
        assertEquals(addr(3), DeviceWallets.placeholderAddress(addr(9), addr(3), several))
        // With these arguments, firstAddress returns the fourth argument, addr(3), over the stored
        // addr(2).
        assertEquals(addr(3), DeviceWallets.firstAddress(addr(2), addr(1), several, addr(3)))
    }
}
