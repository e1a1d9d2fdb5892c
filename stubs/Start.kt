/*
 * The start: runs the app in Robolectric, its host, as a new user would. The host's part boots the
 * phone (keystore stand-in, Bluetooth on, permissions, the scanner app), puts the Mac stand-in in
 * range and opens MainActivity, which starts LinkService. Then it does the steps that the command
 * line gives, runs the looper and two seconds of the clock after each, and prints the toasts, what the screen shows (the log
 * included) and what the Mac stand-in saw. The app's own code does all the rest.
 *
 *   mvn -q test -Dtest=Start -Dstart="paste ping"
 *
 * Steps: paste[=TEXT] and scan[=TEXT] (the Mac's link unless TEXT is given), off, on, ping, away,
 * back, wait=SECONDS, copy=1|2|3 (last 3 hours, 24 hours, whole log), clear. -Dstart.lang=de picks
 * the phone's language; -Dstart.noscanner leaves the scanner app out.
 */
package stubs

import android.content.ClipData
import android.content.ClipboardManager
import android.widget.Switch
import local.oeffner.android.T
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        System.getProperty("start.lang")?.let { Locale.setDefault(Locale.forLanguageTag(it)) }
        Host.boot()
        if (System.getProperty("start.noscanner") == null) Host.installScanner()
        val mac = MacStandIn("MacBook", "F0:18:98:4C:00:01")
        mac.comeIntoRange()
        println("The Mac stand-in “${mac.name}” shows its pairing link: ${mac.link}")
        val activity = Host.open().get()
        Host.run(2000)
        var toasts = 0
        for (step in System.getProperty("start", "").split(' ', ',').filter { it.isNotEmpty() }) {
            println("> $step")
            val arg = step.substringAfter('=', "")
            when (step.substringBefore('=')) {
                "paste" -> {
                    activity.getSystemService(ClipboardManager::class.java)
                        .setPrimaryClip(ClipData.newPlainText("", arg.ifEmpty { mac.link }))
                    Host.tap(activity, T("Вставить ссылку"))
                }
                "scan" -> {
                    Host.tap(activity, T("Сканировать QR-код"))
                    if (ShadowToast.shownToastCount() == toasts) Host.scanned(activity, arg.ifEmpty { mac.link })
                }
                "off", "on" -> {
                    val switch = Host.views(activity.window.decorView).filterIsInstance<Switch>().first()
                    if (switch.isChecked != (step == "on")) switch.performClick()
                }
                "ping" -> mac.ping()
                "away" -> mac.goOutOfRange()
                "back" -> mac.comeIntoRange()
                "wait" -> Host.run(arg.toLong() * 1000)
                "copy" -> {
                    Host.tap(activity, T("Скопировать"))
                    ShadowAlertDialog.getLatestAlertDialog().listView.performItemClick(null, arg.toInt() - 1, 0)
                    val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
                    println("Clipboard:\n" + clip.getItemAt(0).text)
                }
                "clear" -> Host.tap(activity, T("Очистить"))
                else -> error("unknown step $step")
            }
            Host.run(2000)
            if (ShadowToast.shownToastCount() > toasts) println("Toast: " + ShadowToast.getTextOfLatestToast())
            toasts = ShadowToast.shownToastCount()
        }
        println("\n== The screen:\n" + Host.screen(activity).joinToString("\n"))
        println("\n== What the Mac stand-in saw:\n" + mac.seen.joinToString("\n").ifEmpty { "nothing" })
    }
}
