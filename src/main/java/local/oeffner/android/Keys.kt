/*
 * The phone's identity: a UUID made once and kept in the "oeffner" preferences, and an EC P-256
 * signing key made on first use in the Android keystore, whose private half never leaves it.
 */
package local.oeffner.android

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.util.UUID

// MARK: - Schlüssel und Telefon-ID

object Keys {
    private const val ALIAS = "oeffner-near"

    fun phoneID(ctx: Context): UUID {
        val prefs = ctx.getSharedPreferences("oeffner", Context.MODE_PRIVATE)
        prefs.getString("phoneID", null)?.let { return UUID.fromString(it) }
        val id = UUID.randomUUID()
        prefs.edit().putString("phoneID", id.toString()).apply()
        return id
    }

    /** Der Keystore; beim ersten Aufruf wird das Schlüsselpaar erzeugt. */
    private fun store(): KeyStore {
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        if (!ks.containsAlias(ALIAS)) {
            val gen = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore")
            gen.initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256).build())
            gen.generateKeyPair()
        }
        return ks
    }

    /** X.509-kodierter öffentlicher Schlüssel. */
    fun publicKey(): ByteArray = store().getCertificate(ALIAS).publicKey.encoded

    fun sign(data: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run {
        initSign(store().getKey(ALIAS, null) as PrivateKey)
        update(data)
        sign()
    }
}
