/*
 * Stand-in for the Android keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" with an in-memory KeyStore and an EC key-pair generator that takes
 * KeyGenParameterSpec and keeps the pair under its alias. The host's part installs it; the app only
 * asks for it by name. Members that the app never calls throw.
 */
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration

class AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "in-memory stand-in") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Store::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Store()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(constructorParameter: Any?) = Generator()
        })
    }

    companion object {
        private val pairs = mutableMapOf<String, KeyPair>()

        /** Installs it afresh, so its classes are those of the running sandbox. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreStandIn())
        }

        private fun no(): Nothing = throw UnsupportedOperationException("not in the keystore stand-in")
    }

    /** Carries the public key, as the keystore's self-signed certificate does. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded() = no()
        override fun verify(key: PublicKey) = no()
        override fun verify(key: PublicKey, sigProvider: String) = no()
        override fun toString() = "stand-in certificate"
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        override fun initialize(keysize: Int, random: SecureRandom?) = no()
        /**
         * Only the alias and the algorithm parameters of the spec are used later. Purposes and
         * digests are not kept or enforced, whereas the Android keystore limits the key to the
         * purposes and digests the spec allows.
         */
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun generateKeyPair(): KeyPair {
            val s = spec ?: no()
            val pair = KeyPairGenerator.getInstance("EC")
                .apply { initialize(s.algorithmParameterSpec) }.generateKeyPair()
            pairs[s.keystoreAlias] = pair
            return pair
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineContainsAlias(alias: String) = alias in pairs
        /**
         * Hands out the private key as an ordinary in-memory software key. The Android keystore
         * instead gives a handle whose key material stays inside it.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = pairs[alias]?.private
        override fun engineGetCertificate(alias: String): Certificate? = pairs[alias]?.let { KeyCertificate(it.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = no()
        override fun engineAliases(): Enumeration<String> = no()
        override fun engineSize(): Int = no()
        override fun engineIsKeyEntry(alias: String): Boolean = no()
        override fun engineIsCertificateEntry(alias: String): Boolean = no()
        override fun engineGetCreationDate(alias: String): Date = no()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = no()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = no()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = no()
        override fun engineDeleteEntry(alias: String) = no()
        override fun engineGetCertificateAlias(cert: Certificate): String = no()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = no()
    }
}
