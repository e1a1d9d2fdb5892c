/*
 * Checks two things outside the link itself. The first is the packaged manifest as Robolectric
 * reads it: the launcher activity, the app icon and the foreground-service type of LinkService.
 * The second is Keys: a signature made by Keys.sign verifies against Keys.publicKey, and the phone
 * ID stays the same between calls and is stored.
 */
package local.oeffner.android

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Host
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** The manifest as Robolectric reads it, and the phone's keys. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun theManifestLaunchesMainActivityWithItsIconAndDeclaresTheService() {
        val pm = Host.app.packageManager
        assertEquals(MainActivity::class.java.name, pm.getLaunchIntentForPackage(Host.app.packageName)!!.component!!.className)
        assertEquals(R.drawable.ic_launcher, Host.app.applicationInfo.icon)
        assertNotNull(Host.app.getDrawable(R.drawable.ic_launcher))
        // GET_META_DATA loads the service's full manifest entry, including the declared foreground
        // service type that the next line checks.
        val service = pm.getServiceInfo(ComponentName(Host.app, LinkService::class.java), PackageManager.GET_META_DATA)
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE, service.foregroundServiceType)
    }

    @Test
    fun signaturesVerifyAgainstThePublicKeyAndThePhoneIdIsKept() {
        Host.boot()
        val data = "OEFFNER-NEAR-v1|test".toByteArray()
        // Rebuilds the key from the X.509 bytes that Keys hands out, so the check goes through the
        // same encoding a receiver would get.
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Keys.publicKey()))
        assertTrue(Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(data); verify(Keys.sign(data)) })
        val id = Keys.phoneID(Host.app)
        assertEquals(id, Keys.phoneID(Host.app))
        assertEquals(id.toString(), Host.app.getSharedPreferences("oeffner", Context.MODE_PRIVATE).getString("phoneID", null))
    }
}
