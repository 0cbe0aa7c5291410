/*
 * The start: Robolectric で MainActivity を起動し、受信機の stand-in にキャプチャを流させる。
 * Robolectric が持たない画面の役（SurfaceHolder のコールバックに本物の Surface を渡す）をここで演じ、
 * 数秒動かしてからオーバーレイの文字列と OSD の行を表示して終わる。
 * -Dovlink.tap=行[:選択],... で設定の行を 1 秒おきに押す（選択は次のダイアログの項目番号、確認なら ok）。
 * -Dovlink.device=tx なら受信機の代わりに機体(TX)を挿す（映像は流さず識別行だけを出す）。
 *   mvn -B -ntp -q test -Dtest=StartOVLink [-Dovlink.capture=ファイル] [-Dovlink.seconds=秒] [-Dovlink.tap=3,2:2,5] [-Dovlink.device=tx]
 */
package com.pelbetor.ovlink.stubs

import android.app.AlertDialog
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.View
import android.widget.TextView
import com.pelbetor.ovlink.AspectRatioSurfaceView
import com.pelbetor.ovlink.MainActivity
import com.pelbetor.ovlink.OsdView
import com.pelbetor.ovlink.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartOVLink {
    @Test
    fun start() {
        val run = Run.launch(
            if (System.getProperty("ovlink.device") == "tx") StandInDevice(identity = StandInDevice.TX)
            else StandInDevice(StandInDevice.capture()))
        for (t in System.getProperty("ovlink.tap").orEmpty().split(',').filter { it.isNotBlank() }) {
            run.play(1000)
            println("tap $t")
            run.tap(t.substringBefore(':').toInt(), t.substringAfter(':', ""))
        }
        run.play((System.getProperty("ovlink.seconds") ?: "5").toLong() * 1000)
        println("==== stats ====")
        println(run.activity.findViewById<TextView>(R.id.stats)!!.text)
        println("==== OSD ====")
        run.activity.findViewById<OsdView>(R.id.osd)!!.shownRows().forEachIndexed { i, r -> println("%2d|%s".format(i, r)) }
        println("==== bulk OUT (最後の 16 バイト) ====")
        println(run.device.written().takeLast(16).joinToString(" ") { "%02X".format(it) })
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?)?.let { println("==== ダイアログ ====\n" + shadowOf(it).message) }
        run.media.entries.forEach { (id, e) -> println("録画: ${e.name} ${run.media.file(id).length()} バイト") }
        run.stop()
    }

    /** 起動した 1 回分。テストもこれで起動する。 */
    class Run(
        val device: StandInDevice,
        val media: StandInMediaStore,
        val controller: ActivityController<MainActivity>,
        private val surface: Surface,
    ) {
        val activity: MainActivity get() = controller.get()

        fun stop() {
            controller.pause().stop().destroy()
            surface.release()
            device.unplug()
        }

        /** 設定の [row] 行目を押し、次のダイアログで [choice]（項目番号、確認なら "ok"）を選ぶ。 */
        fun tap(row: Int, choice: String = "") {
            activity.findViewById<View>(R.id.settingsBtn)!!.performClick()
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(row)
            val d = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
            if (choice == "ok") d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            else if (choice.isNotEmpty()) shadowOf(d).clickOnItem(choice.toInt())
            shadowOf(Looper.getMainLooper()).idle()
        }

        /** 実時間と Robolectric の時計を揃えて [ms] だけ進める。 */
        fun play(ms: Long) {
            repeat((ms / STEP_MS).toInt()) {
                Thread.sleep(STEP_MS)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            }
        }

        /** [done] が立つまで最長 [ms] だけ進める（遅い機械でも待てるように）。立てば true。 */
        fun playUntil(ms: Long, done: () -> Boolean): Boolean {
            repeat((ms / 100).toInt()) { if (done()) return true; play(100) }
            return done()
        }

        companion object {
            private const val STEP_MS = 50L

            fun launch(device: StandInDevice = StandInDevice(StandInDevice.capture())): Run {
                device.plug(RuntimeEnvironment.getApplication())
                val media = StandInMediaStore.register()
                val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                // 画面の役: SurfaceView のコールバックへ本物の Surface を渡す
                val view = controller.get().findViewById<AspectRatioSurfaceView>(R.id.surface)!!
                val fake = shadowOf(view).fakeSurfaceHolder
                // The Surface comes from an offscreen SurfaceTexture, so nothing drawn to it
                // appears on a screen.
                val surface = Surface(SurfaceTexture(false))
                val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
                    override fun getSurface(): Surface = surface
                }
                // Only surfaceCreated and surfaceChanged are called, with format 0 and the view's
                // size. stop() releases the surface without calling surfaceDestroyed, which a real
                // SurfaceView sends before its surface goes away.
                fake.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, view.width, view.height) }
                return Run(device, media, controller, surface)
            }
        }
    }
}
