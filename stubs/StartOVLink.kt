/*
 * The start: Robolectric で MainActivity を起動し、受信機の stand-in にキャプチャを流させる。
 * Robolectric が持たない画面の役（SurfaceHolder のコールバックに本物の Surface を渡す）をここで演じ、
 * 数秒動かしてからオーバーレイの文字列と OSD の行を表示して終わる。
 *   mvn -B -ntp test -Dtest=StartOVLink [-Dovlink.capture=ファイル] [-Dovlink.seconds=秒]
 */
package com.pelbetor.ovlink.stubs

import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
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
import org.robolectric.shadows.ShadowSurfaceView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartOVLink {
    @Test
    fun start() {
        val run = Run.launch()
        run.play((System.getProperty("ovlink.seconds") ?: "5").toLong() * 1000)
        println("==== stats ====")
        println(run.activity.findViewById<TextView>(R.id.stats)!!.text)
        println("==== OSD ====")
        run.activity.findViewById<OsdView>(R.id.osd)!!.shownRows().forEachIndexed { i, r -> println("%2d|%s".format(i, r)) }
        run.stop()
    }

    /** 起動した 1 回分。テストもこれで起動する。 */
    class Run(val receiver: StandInReceiver, val controller: ActivityController<MainActivity>, private val surface: Surface) {
        val activity: MainActivity get() = controller.get()

        fun stop() {
            controller.pause().stop().destroy()
            surface.release()
        }

        /** 実時間と Robolectric の時計を揃えて [ms] だけ進める。 */
        fun play(ms: Long) {
            repeat((ms / STEP_MS).toInt()) {
                Thread.sleep(STEP_MS)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            }
        }

        companion object {
            private const val STEP_MS = 50L

            fun launch(capture: ByteArray = StandInReceiver.capture()): Run {
                val receiver = StandInReceiver(capture).plug(RuntimeEnvironment.getApplication())
                val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
                // 画面の役: SurfaceView のコールバックへ本物の Surface を渡す
                val view = controller.get().findViewById<AspectRatioSurfaceView>(R.id.surface)!!
                val fake = shadowOf(view).fakeSurfaceHolder
                val surface = Surface(SurfaceTexture(false))
                val holder = object : ShadowSurfaceView.FakeSurfaceHolder() {
                    override fun getSurface(): Surface = surface
                }
                fake.callbacks.forEach { it.surfaceCreated(holder); it.surfaceChanged(holder, 0, view.width, view.height) }
                return Run(receiver, controller, surface)
            }
        }
    }
}
