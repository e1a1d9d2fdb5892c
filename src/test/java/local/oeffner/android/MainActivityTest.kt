/*
 * Runs MainActivity through Host the way a user would. Host opens the screen, taps controls by
 * their labels, pastes into the clipboard and returns scanner results. The tests then read the
 * screen as lines, along with the latest toast, Store's log and LinkService's state. Host.screen
 * lists the views in order: the switch, the status, the Macs, and further down the log, which is
 * the last line. Tests index into this list by position.
 */
package local.oeffner.android

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import stubs.Host
import stubs.MacStandIn
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** The screen, run as the user runs it. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app get() = Host.app

    /** Opens the screen and lets the service's status reach it. */
    private fun open(): Activity {
        Host.boot()
        // The one second of clock lets the first tick and the service's first status reach the
        // screen.
        return Host.open().get().also { Host.run(1000) }
    }

    private fun paste(activity: Activity, text: String) {
        // Pasting means putting text in the clipboard and tapping the paste button, just as
        // MainActivity.paste reads it.
        app.getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("", text))
        Host.tap(activity, T("Вставить ссылку"))
    }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun opensWithNoMacAndStartsTheServiceWhoseNotificationOpensIt() {
        val screen = Host.screen(open())
        // The first three lines are the switch with its state, the status text and the Macs text.
        assertEquals(listOf("[on] " + T("ÖFFNER включён"), T("Ищу Mac по Bluetooth…"), T("Пока ни одного Mac")), screen.take(3))
        assertTrue(screen.containsAll(listOf("[ ${T("Сканировать QR-код")} ]", "[ ${T("Вставить ссылку")} ]", T("Журнал"))))
        // The notification's content intent must open this screen.
        val tap = shadowOf(LinkService.instance!!).lastForegroundNotification.contentIntent
        assertEquals(MainActivity::class.java.name, shadowOf(tap).savedIntent.component!!.className)
    }

    @Test
    fun aPastedLinkPairsAndTheMacShowsAsConnected() {
        Host.boot()
        val mac = MacStandIn("Studio", "F0:18:98:00:00:01")
        mac.comeIntoRange()
        val activity = Host.open().get()
        Host.run(1000)
        // Leading and trailing whitespace around the link: the screen trims it before parsing, so
        // pairing still works.
        paste(activity, " ${mac.link}\n")
        Host.run(2000)
        assertEquals("Studio" + T("  — на связи"), Host.screen(activity)[2])
        // The log is newest first, so index 1 is the note just before the latest one.
        assertEquals(T("Готово: «{0}» привязан", "Studio"), Store.log(app)[1].substringAfter("  "))
    }

    @Test
    fun theSwitchStopsTheServiceAndShowsTheOffText() {
        val activity = open()
        Host.tap(activity, T("ÖFFNER включён"))
        // Turning the switch off stops the service, and Host's looper run destroys it, so no
        // instance is left.
        assertNull(LinkService.instance)
        assertEquals(false, Store.isEnabled(app))
        assertEquals(T("Выключен: Mac не откроется по телефону"), Host.screen(activity)[1])
    }

    @Test
    fun pastedAndScannedTextsThatAreNoPairingLink() {
        val activity = open()
        paste(activity, "hello")
        assertEquals(T("Скопируй ссылку oeffner://… и нажми снова"), toast())
        paste(activity, "oeffner://pair?v=2")
        assertEquals(T("Это не QR-код привязки ÖFFNER"), toast())
        Host.installScanner()
        Host.tap(activity, T("Сканировать QR-код"))
        // An http(s) text that is not a pairing code gets the toast about the app-download QR
        // code.
        Host.scanned(activity, "https://example.org/app")
        assertTrue(toast().startsWith(T("Это QR-код для скачивания приложения. На Mac нажми «Приложение установлено — дальше» и отсканируй новый QR-код.")))
        Host.tap(activity, T("Сканировать QR-код"))
        Host.scanned(activity, "WIFI:S:home;;")
        assertEquals(T("Это не QR-код привязки ÖFFNER"), toast())
        assertNull(LinkService.pairing)
    }

    @Test
    fun noScannerAppIsSaid() {
        Host.tap(open(), T("Сканировать QR-код"))
        // With no scanner installed, starting the SCAN intent fails. The toast carries the
        // exception's message, which here names the action.
        assertEquals(T("Сканер не открылся: {0}", "com.google.zxing.client.android.SCAN"), toast())
    }

    @Test
    fun refusedPermissionsAreSaidAndNothingStarts() {
        // Nothing is granted, so the screen asks for all three permissions.
        Host.boot(*emptyArray())
        val activity = Host.open().get()
        // Calls the permission result directly, with all three denied. The screen then rechecks
        // the real grants and starts nothing.
        activity.onRequestPermissionsResult(1, Host.PERMISSIONS, IntArray(3) { PackageManager.PERMISSION_DENIED })
        assertEquals(T("Нет разрешения на Bluetooth — без него ÖFFNER не работает"), toast())
        assertNull(LinkService.instance)
    }

    @Test
    fun clearEmptiesTheLogOnScreen() {
        val activity = open()
        Store.note(app, "one")
        Host.run()
        assertEquals(Store.log(app)[0], Host.screen(activity).last())
        Host.tap(activity, T("Очистить"))
        // An empty log joins to an empty string, so the last view shows "".
        assertEquals("", Host.screen(activity).last())
    }

    @Test
    fun copyOfTheLastThreeHoursLeavesAnOlderLineOut() {
        val activity = open()
        // A line stamped four hours ago, written straight into the log preference, is older than
        // the three-hour window.
        val old = SimpleDateFormat("dd.MM HH:mm:ss", Locale.ROOT).format(Date(System.currentTimeMillis() - 4 * 3_600_000L)) + "  old"
        app.getSharedPreferences("oeffner", Context.MODE_PRIVATE).edit().putString("log", old).apply()
        Store.note(app, "new")
        Host.tap(activity, T("Скопировать"))
        // Item 0 is the first choice, the last three hours.
        ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, 0, 0)
        val copied = app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertEquals(listOf("new"), copied.lines().map { it.substringAfter("  ") })
        assertEquals(T("Скопировано"), toast())
    }

    @Test
    @Config(qualifiers = "de")
    fun followsTheDevicesLanguage() {
        val screen = Host.screen(open())
        assertEquals(listOf("[on] ÖFFNER an", "Suche den Mac über Bluetooth…", "Noch kein Mac"), screen.take(3))
    }
}
