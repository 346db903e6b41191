// Stand-in for the device's Android keystore, which Robolectric lacks: a JCA provider named
// "AndroidKeyStore" that keeps AES keys in memory under the alias their KeyGenParameterSpec names.
// Only the members that SecureSession calls work.
package de.synovex.sachkundelernapp.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

private val keys = HashMap<String, Key>()

class AndroidKeyStoreStub : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?) = keys[alias]
        override fun engineContainsAlias(alias: String): Boolean = TODO()
        override fun engineDeleteEntry(alias: String) = TODO()
        override fun engineGetCertificateChain(alias: String): Array<Certificate> = TODO()
        override fun engineGetCertificate(alias: String): Certificate = TODO()
        override fun engineGetCreationDate(alias: String): Date = TODO()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) = TODO()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = TODO()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = TODO()
        override fun engineAliases(): Enumeration<String> = TODO()
        override fun engineSize(): Int = TODO()
        override fun engineIsKeyEntry(alias: String): Boolean = TODO()
        override fun engineIsCertificateEntry(alias: String): Boolean = TODO()
        override fun engineGetCertificateAlias(cert: Certificate): String = TODO()
        override fun engineStore(stream: OutputStream, password: CharArray?) = TODO()
    }

    class Generator : KeyGeneratorSpi() {
        private var alias = ""
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) { alias = (params as KeyGenParameterSpec).keystoreAlias }
        override fun engineInit(random: SecureRandom?) = TODO()
        override fun engineInit(keysize: Int, random: SecureRandom?) = TODO()
        override fun engineGenerateKey(): SecretKey =
            SecretKeySpec(ByteArray(32).also { SecureRandom().nextBytes(it) }, "AES").also { keys[alias] = it }
    }
}
