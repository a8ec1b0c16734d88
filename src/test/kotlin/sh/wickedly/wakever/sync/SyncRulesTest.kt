/*
 * Checks two areas without any screens. First, the sync engine's decisions between two containers
 * signed in directly: equal changes, one side deleting while the other changes, and pushes the
 * server rejects. Second, the refusals of SyncCrypto and CloudVault: a wrong key, a wrong id,
 * altered or malformed data, refused derivation specs and a locked vault. Both tests share the
 * StandIns rule and the helpers of CloudSyncTest.
 */
package sh.wickedly.wakever.sync

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.GeneralSecurityException
import java.util.Base64
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import sh.wickedly.wakever.AppContainer
import sh.wickedly.wakever.WakeverApp
import sh.wickedly.wakever.container
import sh.wickedly.wakever.model.Alarm
import sh.wickedly.wakever.model.AlarmTrigger

/** The sync engine's decisions between two installs, and what the crypto and vault refuse. */
@RunWith(AndroidJUnit4::class)
class SyncRulesTest {
    @get:Rule val standIns = StandIns()

    private val app: WakeverApp get() = ApplicationProvider.getApplicationContext()

    @Test
    fun theEngineAdoptsEqualChangesAsksWhenOneSideDeletedAndListsRejectedPushes() {
        val a = app.container
        val b = standIns.b
        signIn(a)
        signIn(b)
        await { listOf("One", "Two", "Three").forEach { a.repository.saveAlarm(alarm(it)) } }
        sync(a)
        sync(b)

        // The same change on both: adopted without a question.
        relabel(a, "One", "Same")
        relabel(b, "One", "Same")
        sync(a)
        // A pushed first, so B finds the server already holding its own change and raises no
        // conflict.
        assertEquals(0, sync(b).conflicts)

        // Deleted on B but changed on A, and changed on B but deleted on A: B's user chooses.
        val two = idOf(b, "Two")
        val three = idOf(a, "Three")
        await { b.repository.deleteAlarm(two) }
        relabel(a, "Two", "Two changed")
        relabel(b, "Three", "Three changed")
        await { a.repository.deleteAlarm(three) }
        sync(a)
        // Both alarms now differ between the sides, one deleted on each, so B gets two conflicts.
        assertEquals(2, sync(b).conflicts)
        // Keyed by whether the server's side is deleted. Two was deleted on B, so its remote side
        // is A's change and its local JSON is null. Three was deleted on A, so its remote side is
        // deleted and its local JSON holds B's change.
        val conflicts = b.cloudSync.status.value.conflicts.associate { it.remote.deleted to it.localJson }
        assertEquals(null, conflicts[false])
        assertEquals(true, conflicts[true]?.contains("Three changed"))

        // A server that lost the item refuses a change based on a revision it never gave.
        standIns.restartSync()
        relabel(a, "Same", "Lost")
        assertEquals(1, sync(a).rejected.size)
    }

    @Test
    fun cryptoAndVaultRefuseWrongKeysIdsAlteredBytesWeakDerivationAndALockedVault() {
        val key = ByteArray(32) { it.toByte() }
        // Seals "{}" for the id "spotify"; opening it needs the same key and the same id.
        val sealed = SyncCrypto.seal(key, "spotify", "{}")
        assertEquals("{}", SyncCrypto.open(key, "spotify", sealed))
        // Flips the last byte of the decoded output.
        val altered = Base64.getDecoder().decode(sealed).also { it[it.size - 1] = (it.last() + 1).toByte() }
        // Each attempt must throw: a different key, a different id, the altered bytes, and a
        // base64 string that is not a sealed value.
        for (open in listOf(
            { SyncCrypto.open(ByteArray(32), "spotify", sealed) },
            { SyncCrypto.open(key, "lights", sealed) },
            { SyncCrypto.open(key, "spotify", Base64.getEncoder().encodeToString(altered)) },
            { SyncCrypto.open(key, "spotify", "c2hvcnQ=") },
        )) assertThrows(GeneralSecurityException::class.java) { open() }
        // A verifier made from the key must not accept a different key.
        assertFalse(SyncCrypto.verify(ByteArray(32), SyncCrypto.verifier(key)))
        val salt = SyncCrypto.newSalt()
        // deriveKey must refuse both of these derivation specs with IllegalArgumentException.
        for (kdf in listOf("pbkdf2-sha256:100000", "scrypt:16384")) {
            assertThrows(IllegalArgumentException::class.java) { SyncCrypto.deriveKey("a long passphrase", salt, kdf) }
        }
        val vault = CloudVault(app, app.container.spotify)
        runBlocking { vault.setKey(key) }
        // Once locked, the vault drops the key, so opening throws IllegalStateException rather
        // than returning data.
        runBlocking { vault.lock() }
        assertFalse(runBlocking { vault.isUnlocked() })
        assertThrows(IllegalStateException::class.java) { vault.open("spotify", sealed) }
    }

    private fun alarm(label: String) = Alarm(label = label, trigger = AlarmTrigger.Once(LocalTime(6, 0)))

    private fun idOf(c: AppContainer, label: String) =
        await { c.repository.currentSnapshot().alarms.single { it.label == label }.id }
}
