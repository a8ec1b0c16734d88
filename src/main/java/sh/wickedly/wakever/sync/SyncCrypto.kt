package sh.wickedly.wakever.sync

import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side versleuteling voor sync.
 *
 * - Sleutelafleiding: PBKDF2‑HMAC‑SHA256 uit de wachtzin met een zout;
 *   het aantal rondes staat in het sleutelformaat-veld.
 * - Versleuteling: AES‑256‑GCM met willekeurige 12‑byte nonce, en als AAD
 *   `integration:` plus het id – zodat een versleuteld bericht niet naar een
 *   ander record gekopieerd kan worden.
 *
 * Bericht-formaat: base64( nonce || ciphertext+tag ).
 */
object SyncCrypto {
    private const val MIN_ROUNDS = 200_000
    const val KDF = "pbkdf2-sha256:600000"

    private val random = SecureRandom()
    private val b64 = Base64.getEncoder()
    private val unb64 = Base64.getDecoder()

    fun newSalt(): String {
        val s = ByteArray(16)
        random.nextBytes(s)
        return b64.encodeToString(s)
    }

    /** Leidt 32 bytes sleutelmateriaal af uit de wachtzin. */
    fun deriveKey(passphrase: String, salt: String, kdf: String = KDF): ByteArray {
        // The whole string must match, and at most 9 digits keeps the number within Int range for
        // toInt.
        val rounds = Regex("""pbkdf2-sha256:(\d{1,9})""").matchEntire(kdf)
            ?.groupValues?.get(1)?.toInt()
            ?: throw IllegalArgumentException("onbekend sleutelformaat: $kdf")
        // A well-formed format with fewer rounds, such as "pbkdf2-sha256:100000", is still
        // refused, so stored data cannot force a weaker derivation.
        require(rounds >= MIN_ROUNDS) { "sleutelafleiding is te zwak ($rounds rondes)" }
        // Normaliseer de wachtzin (NFKC) zodat verschillende invoervormen van
        // hetzelfde teken, bv. "é" als één teken of als e + combinerend accent,
        // dezelfde sleutel opleveren.
        val normalized = Normalizer.normalize(passphrase, Normalizer.Form.NFKC)
        val spec = PBEKeySpec(normalized.toCharArray(), unb64.decode(salt), rounds, 256)
        return try {
            SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        } finally {
            // This wipes the spec's copy of the passphrase even when derivation throws.
            spec.clearPassword()
        }
    }

    /** Sleutel-fingerprint: HMAC-SHA256 over een vast label. */
    fun verifier(key: ByteArray): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key, "HmacSHA256"))
        return b64.encodeToString(mac.doFinal(VERIFY_LABEL.toByteArray()))
    }

    /** Klopt de verificator met de sleutel? */
    fun verify(key: ByteArray, verifier: String): Boolean =
        MessageDigest.isEqual(unb64.decode(verifier), unb64.decode(verifier(key)))

    fun seal(key: ByteArray, id: String, plaintext: String): String {
        // Every call draws a new nonce, because GCM must never reuse a nonce under the same key.
        val nonce = ByteArray(12).also { random.nextBytes(it) }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
        cipher.updateAAD(aad(id))
        val ct = cipher.doFinal(plaintext.toByteArray())
        return b64.encodeToString(nonce + ct)
    }

    @Suppress("MagicNumber") // 12 nonce + 16 GCM-tag
    fun open(key: ByteArray, id: String, sealed: String): String {
        val raw = unb64.decode(sealed)
        // A valid message holds at least the 12-byte nonce and the 16-byte tag, so anything
        // shorter is rejected before it is sliced.
        if (raw.size < 12 + 16) throw GeneralSecurityException("bericht te kort")
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(key, "AES"),
            GCMParameterSpec(128, raw.copyOfRange(0, 12)),
        )
        cipher.updateAAD(aad(id))
        // doFinal checks the tag, which covers the AAD, and throws on a wrong key, a wrong id or
        // altered bytes.
        return String(cipher.doFinal(raw, 12, raw.size - 12))
    }

    private fun aad(id: String) = "integration:$id".toByteArray()

    private const val VERIFY_LABEL = "wakever-sync-verify-v1"
}
