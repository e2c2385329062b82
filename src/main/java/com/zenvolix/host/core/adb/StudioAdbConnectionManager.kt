/*
 * Supplies the ADB client identity, an RSA private key and a self-signed certificate, to the base
 * manager through its overridden getters. The init block calls loadExisting on two files under
 * filesDir/adb_keys. If that fails, it calls generateAndPersist, which builds a new pair and
 * writes it to the same files so later processes load it. getInstance creates at most one instance
 * per process.
 */
package com.zenvolix.host.core.adb

import android.content.Context
import android.os.Build
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import java.io.File
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.PKCS8EncodedKeySpec
import java.util.Date
import java.util.Random
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.asn1.x509.Extension
import org.bouncycastle.asn1.x509.PrivateKeyUsagePeriod
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder

/**
 * ADB connection manager with a persistent identity: an RSA keypair and a
 * self-signed X.509 certificate.
 *
 * The keypair and cert are generated once on first use and stored in app-
 * private storage, so the same identity is presented on every connection.
 * A single shared instance is handed out by [getInstance].
 */
class StudioAdbConnectionManager private constructor(appContext: Context) : AbsAdbConnectionManager() {

    /**
     * Set once in init and never reassigned, so the getters always return the same objects.
     */
    private val privateKeyValue: PrivateKey
    private val certificateValue: Certificate

    init {
        setApi(Build.VERSION.SDK_INT)
        // Created before any read or write, so generateAndPersist has a parent directory to write
        // into.
        val dir = File(appContext.filesDir, "adb_keys").apply { mkdirs() }
        val privFile = File(dir, "adb_private.pk8")
        val certFile = File(dir, "adb_cert.der")
        // Null here means a file was missing or failed to parse; the new pair then overwrites both
        // files.
        val pair = loadExisting(privFile, certFile)
            ?: generateAndPersist(privFile, certFile)
        privateKeyValue = pair.first
        certificateValue = pair.second
    }

    override fun getPrivateKey(): PrivateKey = privateKeyValue
    override fun getCertificate(): Certificate = certificateValue
    override fun getDeviceName(): String = "ZenvolixStudio"

    private fun loadExisting(privFile: File, certFile: File): Pair<PrivateKey, Certificate>? {
        // If only one file exists, the pair is regenerated instead of pairing an old key with a
        // new certificate.
        if (!privFile.exists() || !certFile.exists()) return null
        return runCatching {
            val keyBytes = privFile.readBytes()
            val certBytes = certFile.readBytes()
            val kf = KeyFactory.getInstance("RSA")
            val priv = kf.generatePrivate(PKCS8EncodedKeySpec(keyBytes))
            val cf = java.security.cert.CertificateFactory.getInstance("X.509")
            val cert = cf.generateCertificate(certBytes.inputStream())
            priv to cert
        }.getOrNull()
    }

    private fun generateAndPersist(privFile: File, certFile: File): Pair<PrivateKey, Certificate> {
        val kpg = KeyPairGenerator.getInstance("RSA").apply { initialize(2048, SecureRandom()) }
        val kp = kpg.generateKeyPair()
        val priv = kp.private
        val pub = kp.public

        val notBefore = Date()
        // The 1000L literal keeps the product in Long, since ten 365-day years are 315,360,000,000
        // ms and would overflow Int.
        val notAfter = Date(System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365 * 10)  // 10 years
        // Masking clears the sign bit and coerceAtLeast rules out zero: nextInt of -5 gives
        // 2147483643, and 0 gives 1.
        val serial = BigInteger.valueOf((Random().nextInt().toLong() and 0x7FFFFFFFL).coerceAtLeast(1L))
        val subject = X500Name("CN=ZenvolixStudio")

        // Subject and issuer are the same name, and the signer below uses the matching private
        // key, so the certificate is self-signed.
        val builder = JcaX509v3CertificateBuilder(subject, serial, notBefore, notAfter, subject, pub)
        builder.addExtension(
            Extension.subjectKeyIdentifier,
            false,
            JcaX509ExtensionUtils().createSubjectKeyIdentifier(pub),
        )
        // Private key usage period covering the certificate's validity.
        builder.addExtension(
            Extension.privateKeyUsagePeriod,
            false,
            PrivateKeyUsagePeriod.getInstance(
                org.bouncycastle.asn1.DERSequence(
                    org.bouncycastle.asn1.ASN1EncodableVector().apply {
                        // Implicit tags 0 and 1 mark the notBefore and notAfter fields.
                        add(org.bouncycastle.asn1.DERTaggedObject(false, 0, org.bouncycastle.asn1.ASN1GeneralizedTime(notBefore)))
                        add(org.bouncycastle.asn1.DERTaggedObject(false, 1, org.bouncycastle.asn1.ASN1GeneralizedTime(notAfter)))
                    }
                )
            ),
        )

        val signer = JcaContentSignerBuilder("SHA512withRSA").build(priv)
        val cert = JcaX509CertificateConverter().getCertificate(builder.build(signer))

        // The key is written in PKCS#8 and the certificate in DER, the formats loadExisting
        // decodes.
        privFile.writeBytes(priv.encoded)
        certFile.writeBytes(cert.encoded)
        return priv to cert
    }

    companion object {
        @Volatile private var instance: StudioAdbConnectionManager? = null

        /**
         * The volatile read skips the lock once set, and the second check inside synchronized
         * stops two threads from both constructing. Only the first caller's context is used.
         */
        fun getInstance(context: Context): StudioAdbConnectionManager {
            return instance ?: synchronized(this) {
                instance ?: StudioAdbConnectionManager(context.applicationContext).also { instance = it }
            }
        }
    }
}
