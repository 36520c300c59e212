// Stand-in for the device's "AndroidKeyStore" JCA provider, which a desktop JVM and Robolectric lack.
// A software provider under that name: an in-memory KeyStore of secret keys and an AES KeyGenerator
// that takes android.security.keystore.KeyGenParameterSpec and stores the key under its alias. It
// serves MasterKey/EncryptedSharedPreferences (through Tink, whose AES/GCM cipher runs on the stored
// SecretKeySpec) and TalrilinCompositionModule's alias cleanup. The test setup and the host example
// call install().
package standin.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
  const val NAME = "AndroidKeyStore"

  internal class Entry(val key: Key, val created: Date)

  /**
   * Held in memory only, so keys vanish when the process ends, unlike AndroidKeyStore, which keeps
   * them on the device across restarts.
   */
  internal val entries = ConcurrentHashMap<String, Entry>()

  /** Registers the provider once per class loader (Robolectric gives each SDK its own). */
  @JvmStatic
  @Synchronized
  fun install() {
    val existing = Security.getProvider(NAME)
    if (existing is StandInProvider) return
    if (existing != null && existing.javaClass.name == StandInProvider::class.java.name) {
      Security.removeProvider(NAME)
    }
    Security.addProvider(StandInProvider())
  }
}

@Suppress("DEPRECATION")
class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, 1.0, "Software stand-in for AndroidKeyStore") {
  init {
    put("KeyStore.${AndroidKeyStoreStandIn.NAME}", StandInKeyStoreSpi::class.java.name)
    put("KeyGenerator.AES", StandInAesKeyGeneratorSpi::class.java.name)
  }
}

class StandInKeyStoreSpi : KeyStoreSpi() {
  private val entries get() = AndroidKeyStoreStandIn.entries

  override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit

  override fun engineStore(stream: OutputStream?, password: CharArray?) =
    throw UnsupportedOperationException("AndroidKeyStore is not stored to a stream")

  override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.key

  override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? {
    val key = entries[alias]?.key ?: return null
    return if (key is SecretKey) KeyStore.SecretKeyEntry(key) else null
  }

  /**
   * Accepts secret keys only, whereas AndroidKeyStore also stores private keys with a certificate
   * chain.
   */
  override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
    if (key !is SecretKey) throw KeyStoreException("Only secret keys are kept")
    entries[alias] = AndroidKeyStoreStandIn.Entry(key, Date())
  }

  override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
    throw KeyStoreException("Encoded key entries are not supported")

  /**
   * AndroidKeyStore keeps trusted certificate entries, but this stub refuses them and reports no
   * certificates.
   */
  override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
    throw KeyStoreException("Certificate entries are not supported")

  override fun engineDeleteEntry(alias: String) {
    entries.remove(alias)
  }

  override fun engineAliases(): Enumeration<String> = Collections.enumeration(entries.keys.toList())

  override fun engineContainsAlias(alias: String): Boolean = entries.containsKey(alias)

  override fun engineSize(): Int = entries.size

  override fun engineIsKeyEntry(alias: String): Boolean = entries.containsKey(alias)

  override fun engineIsCertificateEntry(alias: String): Boolean = false

  override fun engineGetCertificate(alias: String): Certificate? = null

  override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null

  override fun engineGetCertificateAlias(cert: Certificate): String? = null

  override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
}

class StandInAesKeyGeneratorSpi : KeyGeneratorSpi() {
  private var spec: KeyGenParameterSpec? = null
  private var random: SecureRandom = SecureRandom()

  override fun engineInit(random: SecureRandom?) =
    throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

  override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
    if (params !is KeyGenParameterSpec) {
      throw java.security.InvalidAlgorithmParameterException("Expected a KeyGenParameterSpec")
    }
    spec = params
    if (random != null) this.random = random
  }

  override fun engineInit(keysize: Int, random: SecureRandom?) =
    throw IllegalStateException("AndroidKeyStore needs a KeyGenParameterSpec")

  /**
   * Of the spec, only the alias and key size are used. The key is a plain SecretKeySpec whose
   * bytes getEncoded exposes, whereas AndroidKeyStore gives a non-exportable key limited to the
   * spec's purposes and modes.
   */
  override fun engineGenerateKey(): SecretKey {
    val params = spec ?: throw IllegalStateException("Not initialized")
    val bits = params.keySize.takeIf { it > 0 } ?: 128
    val key = SecretKeySpec(ByteArray(bits / 8).also { random.nextBytes(it) }, "AES")
    AndroidKeyStoreStandIn.entries[params.keystoreAlias] = AndroidKeyStoreStandIn.Entry(key, Date())
    return key
  }
}
