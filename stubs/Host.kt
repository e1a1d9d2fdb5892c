/*
 * The host's part of running the app under Robolectric: what Android and the phone do around the
 * app, and no more. It installs the keystore stand-in, turns Bluetooth on, grants the permissions,
 * has the scanner app or not and hands on its result, and runs the main looper while it creates,
 * starts and destroys LinkService as the system does when the app starts or stops it.
 */
package stubs

import android.Manifest
import android.app.Activity
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import local.oeffner.android.LinkService
import local.oeffner.android.MainActivity
import local.oeffner.android.Store
import local.oeffner.android.T
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.time.Duration

object Host {
    val PERMISSIONS = arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                              Manifest.permission.POST_NOTIFICATIONS)
    private const val SCAN = "com.google.zxing.client.android.SCAN"
    val app: Application get() = RuntimeEnvironment.getApplication()
    private var service: ServiceController<LinkService>? = null
    private var starts = 0

    /** A fresh process on a phone with Bluetooth on and the given permissions granted. */
    fun boot(vararg granted: String = PERMISSIONS) {
        AndroidKeyStoreStandIn.install()
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app).grantPermissions(*granted)
        shadowOf(app).checkActivities(true)
        install("org.robolectric.permissioncontroller", "GrantPermissionsActivity", PackageManager.ACTION_REQUEST_PERMISSIONS)
        service = null
        LinkService.pairing = null
        LinkService.connectedMac = null
        LinkService.instance = null
        LinkService.status = T("Не запущено")
        Store.listeners.clear()
    }

    /** The user opens the app from the launcher. */
    fun open(): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java).setup().also { run() }

    /** The scanner app, installed on the phone. */
    fun installScanner() = install("com.google.zxing.client.android", "CaptureActivity", SCAN)

    private fun install(pkg: String, activity: String, action: String) {
        val component = ComponentName(pkg, "$pkg.$activity")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, IntentFilter(action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** The scanner app read `text` and returns it to the activity that started it. */
    fun scanned(activity: Activity, text: String) {
        val request = shadowOf(activity).nextStartedActivityForResult ?: error("no scanner was started")
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", text))
        run()
    }

    /** The user taps the control that shows `label`. */
    fun tap(activity: Activity, label: String) {
        views(activity.window.decorView).first { (it as? TextView)?.text?.toString() == label }.performClick()
        run()
    }

    /** What the screen shows, a line a view: buttons in brackets, the switch with its state. */
    fun screen(activity: Activity): List<String> = views(activity.findViewById(android.R.id.content)).mapNotNull {
        when (it) {
            is Switch -> (if (it.isChecked) "[on] " else "[off] ") + it.text
            is Button -> "[ ${it.text} ]"
            is TextView -> it.text.toString()
            else -> null
        }
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    /** Runs the main looper for `ms` of the clock, a second at a time. */
    fun run(ms: Long = 0) {
        var left = ms
        while (true) {
            do { val delivered = system(); shadowOf(Looper.getMainLooper()).idle() } while (delivered)
            if (left <= 0) return
            val step = minOf(left, 1000L)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            left -= step
        }
    }

    /** Delivers the app's service stops and starts; true when it delivered any. */
    private fun system(): Boolean {
        val shadow = shadowOf(app)
        var delivered = false
        while (shadow.nextStoppedService != null) { service?.destroy(); service = null; delivered = true }
        while (true) {
            val start = shadow.nextStartedService ?: return delivered
            val s = service ?: Robolectric.buildService(LinkService::class.java, start).create().also { service = it }
            s.withIntent(start).startCommand(0, ++starts)
            delivered = true
        }
    }
}
