/*
 * Registers a JCE provider named AndroidKeyStore whose KeyStore and AES KeyGenerator share one
 * in-memory map of keys by alias. Generator takes the alias from a KeyGenParameterSpec and stores
 * each key it makes under that alias, and Store then reads, lists and deletes those keys. install
 * must run before the code under test asks for the provider, and it adds the provider only once
 * per JVM.
 */
package tech.callania.astrasuwayda.superapp.safety

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

/**
 * Robolectric has no Android Keystore: this provider of that name keeps the AES keys the app makes in memory,
 * as plain JCE keys that the JVM's own AES-GCM cipher takes.
 */
class AndroidKeyStoreForTests : Provider("AndroidKeyStore", "1.0", "Android Keystore for tests") {
    init {
        // Each service name is mapped to a class name, which JCA instantiates through a
        // no-argument constructor. Store and Generator must therefore stay public nested classes
        // with default constructors.
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineAliases() = Collections.enumeration(keys.keys)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        /**
         * Loading does nothing because no file backs the store; keys live only in the map for the
         * life of the JVM.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Keys can enter only through Generator: importing a key or a certificate, or storing the
         * keystore, throws.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream, password: CharArray?) = throw UnsupportedOperationException()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        /**
         * Any spec other than KeyGenParameterSpec fails here with ClassCastException, and both
         * inits without a spec throw.
         */
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()
        /**
         * Makes a 256-bit key from 32 random bytes wrapped as an AES SecretKeySpec, which the
         * JVM's cipher takes directly. Generating again under the same alias replaces the earlier
         * key.
         */
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }

    companion object {
        /**
         * Every Store and Generator instance shares this map for the whole JVM, so keys made in
         * one test are still present in later tests of the same run.
         */
        private val keys = ConcurrentHashMap<String, SecretKey>()

        fun install() {
            // The check goes by provider name, so once any AndroidKeyStore provider is registered,
            // later calls add no second copy.
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(AndroidKeyStoreForTests())
        }
    }
}
