/*
 * Builds fake installed apps for Robolectric tests. installApp writes an APK file, then describes
 * the app in a PackageInfo: its activities, optional extra components, requested permissions and
 * an optional signature. It registers that with the shadow package manager and, when there is at
 * least one activity, adds a launcher ResolveInfo for the first one. The lazily built testSigner
 * is the only certificate used, so every signed app carries the same signature bytes.
 */
package com.zenvolix.host.features.explore

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.ProviderInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.content.Intent
import java.io.File
import java.math.BigInteger
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Date
import org.bouncycastle.asn1.x500.X500Name
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** A real self-signed certificate, as a developer's signing key would carry. */
val testSigner: X509Certificate by lazy {
    // The lazy delegate runs this once, on first access, and caches the certificate. The same name
    // is used as subject and issuer, which makes the certificate self-signed.
    val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    val name = X500Name("CN=Zenvolix Test,O=Example")
    // The serial number is one and the validity window is fixed, so repeated runs differ only in
    // the generated key. The certificate is signed with SHA256withRSA using the private half of
    // the same pair.
    val holder = JcaX509v3CertificateBuilder(
        name, BigInteger.ONE, Date(1_705_320_000_000), Date(2_020_939_200_000), name, keys.public,
    ).build(JcaContentSignerBuilder("SHA256withRSA").build(keys.private))
    JcaX509CertificateConverter().getCertificate(holder)
}

/**
 * Installs an app through the package manager's shadow: its APK is a file of [apkBytes], its
 * activities exported unless their name starts with "Hidden", the first one the launcher's.
 */
fun installApp(
    context: Context,
    pkg: String,
    label: String,
    activities: List<String> = emptyList(),
    system: Boolean = false,
    apkBytes: ByteArray = "apk of $pkg".toByteArray(),
    permissions: Map<String, Boolean> = emptyMap(),
    signed: Boolean = false,
    withOtherComponents: Boolean = false,
): PackageInfo {
    // The path is the cache directory plus "<pkg>.apk", so installing the same package twice
    // overwrites one file. Both source-dir fields point at that file.
    val apk = File(context.cacheDir, "$pkg.apk").apply { writeBytes(apkBytes) }
    val app = ApplicationInfo().apply {
        packageName = pkg
        name = label
        nonLocalizedLabel = label
        // Only FLAG_SYSTEM can be set here; every other flag stays zero.
        flags = if (system) ApplicationInfo.FLAG_SYSTEM else 0
        sourceDir = apk.path
        publicSourceDir = apk.path
    }
    val info = PackageInfo().apply {
        packageName = pkg
        versionName = "2.1"
        applicationInfo = app
        firstInstallTime = 1_700_000_000_000
        // Each short name is qualified with the package, e.g. "Main" in "a.b" gives "a.b.Main".
        // Every activity is enabled.
        this.activities = activities.map { short ->
            ActivityInfo().apply {
                name = "$pkg.$short"; packageName = pkg; applicationInfo = app
                exported = !short.startsWith("Hidden"); enabled = true
            }
        }.toTypedArray()
        // These three components have fixed names derived from the package, so a test can expect
        // them by name.
        if (withOtherComponents) {
            services = arrayOf(ServiceInfo().apply { name = "$pkg.SyncService"; packageName = pkg; applicationInfo = app })
            receivers = arrayOf(ActivityInfo().apply { name = "$pkg.BootReceiver"; packageName = pkg; applicationInfo = app; exported = true })
            providers = arrayOf(ProviderInfo().apply { name = "$pkg.DataProvider"; packageName = pkg; applicationInfo = app; authority = "$pkg.data" })
        }
        // Keys and values come from the same map in the same iteration order, so the flags line up
        // index by index with the names. A false value gives 0, meaning requested but not granted.
        requestedPermissions = permissions.keys.toTypedArray()
        requestedPermissionsFlags = permissions.values
            .map { if (it) PackageInfo.REQUESTED_PERMISSION_GRANTED else 0 }.toIntArray()
        if (signed) {
            // SigningInfo is created through Robolectric's Shadow helper, and its single signature
            // is set through its shadow to the certificate's encoded bytes.
            signingInfo = Shadow.newInstanceOf(SigningInfo::class.java).also {
                shadowOf(it).setSignatures(arrayOf(Signature(testSigner.encoded)))
            }
        }
    }
    shadowOf(context.packageManager).installPackage(info)
    // activities was always assigned above, so the non-null assertion holds. With an empty list,
    // no launcher intent is registered for the package.
    info.activities!!.firstOrNull()?.let {
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg),
            ResolveInfo().apply { activityInfo = it },
        )
    }
    return info
}
