package com.pelbetor.ovlink

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.SurfaceHolder
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.pelbetor.ovlink.databinding.ActivityMainBinding

/**
 * 起動画面。映像・オーバーレイ・OSD を表示し、受信機の USB 接続を受け持つ。
 */
class MainActivity : Activity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var usbManager: UsbManager
    private lateinit var player: VideoPlayer
    private val handler = Handler(Looper.getMainLooper())
    private val prefs by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }

    // 画質モードと屋内（保存し、接続のたびに送り直す）
    private var mode = OvlinkProto.MODE_DEFAULT
    private var indoor = false

    // 500ms ごとにデコーダーの見張りとオーバーレイ更新
    private val ticker = object : Runnable {
        override fun run() {
            player.decoder.tick()
            binding.stats.text = player.overlayText()
            handler.postDelayed(this, TICK_MS)
        }
    }

    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            when (i.action) {
                ACTION_USB_PERMISSION -> {
                    val d = player.source.findDevice()
                    if (d != null && i.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) open(d)
                    else player.status("USB の使用が許可されませんでした")
                }
                UsbManager.ACTION_USB_DEVICE_DETACHED -> {
                    player.source.close()
                    player.status("受信機が外れました")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        player = VideoPlayer(this, binding.surface, binding.osd)

        // 保存した設定を戻す
        binding.surface.displayAspect = prefs.getInt(KEY_ASPECT, AspectRatioSurfaceView.ASPECT_FILL)
        binding.surface.overscanEnabled = prefs.getBoolean(KEY_OVERSCAN, true)
        mode = OvlinkProto.toSelectable(prefs.getInt(KEY_MODE, OvlinkProto.MODE_DEFAULT))
        indoor = prefs.getBoolean(KEY_INDOOR, false)
        player.decoder.gapThresholdUs = gapThresholdOf(mode)
        if (prefs.getBoolean(KEY_FIELD_LOG, false)) player.fieldLog.start()
        binding.settingsBtn.setOnClickListener { showSettings() }

        binding.surface.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) = player.decoder.setSurface(holder.surface)
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}
            override fun surfaceDestroyed(holder: SurfaceHolder) = player.decoder.setSurface(null)
        })

        val filter = IntentFilter(ACTION_USB_PERMISSION).apply { addAction(UsbManager.ACTION_USB_DEVICE_DETACHED) }
        ContextCompat.registerReceiver(this, usbReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        handler.post(ticker)
    }

    override fun onStart() {
        super.onStart()
        connect()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.action == UsbManager.ACTION_USB_DEVICE_ATTACHED) connect()
    }

    /** 受信機を探し、権限があれば開く。無ければ権限を求め、許可されたら開く。 */
    private fun connect() {
        if (player.source.isOpen) return
        val d = player.source.findDevice() ?: run { player.status("受信機が見つかりません"); return }
        if (usbManager.hasPermission(d)) {
            open(d)
        } else {
            val pi = PendingIntent.getBroadcast(this, 0,
                Intent(ACTION_USB_PERMISSION).setPackage(packageName), PendingIntent.FLAG_MUTABLE)
            usbManager.requestPermission(d, pi)
        }
    }

    private fun open(d: UsbDevice) {
        if (player.source.open(d)) player.source.requestMode(mode, indoor)
    }

    private fun onOff(b: Boolean) = if (b) "ON" else "OFF"

    /** 設定の一覧。各行に今の値を出す。 */
    private fun showSettings() {
        val s = binding.surface
        val rows = arrayOf(
            "映像比: " + AspectRatioSurfaceView.ASPECT_SHORT[s.displayAspect],
            "オーバースキャン: " + onOff(s.overscanEnabled),
            "画質モード: " + OvlinkProto.MODE_LABELS[mode],
            "屋内: " + onOff(indoor),
            "★ペアし直す★",
            if (player.recorder.isRecording) "録画停止" else "録画開始",
            "フィールドログ: " + onOff(player.fieldLog.enabled),
            "機体/受信機を更新",
        )
        AlertDialog.Builder(this).setTitle("設定").setItems(rows) { _, which ->
            when (which) {
                0 -> chooseAspect()
                1 -> {
                    s.overscanEnabled = !s.overscanEnabled
                    prefs.edit().putBoolean(KEY_OVERSCAN, s.overscanEnabled).apply()
                }
                2 -> chooseMode()
                3 -> {
                    indoor = !indoor
                    prefs.edit().putBoolean(KEY_INDOOR, indoor).apply()
                    applyMode()
                }
                4 -> AlertDialog.Builder(this).setMessage("受信機と機体をペアし直しますか？")
                    .setPositiveButton("ペアし直す") { _, _ -> player.source.requestRepair() }
                    .setNegativeButton("やめる", null).show()
                5 -> toggleRecording()
                6 -> {
                    val f = player.fieldLog
                    if (f.enabled) f.stop() else f.start()
                    prefs.edit().putBoolean(KEY_FIELD_LOG, f.enabled).apply()
                }
                7 -> AlertDialog.Builder(this).setMessage("挿さっている機体(TX)か受信機(RX)のファームウェアを更新しますか？")
                    .setPositiveButton("更新する") { _, _ -> runUpdate() }
                    .setNegativeButton("やめる", null).show()
            }
        }.show()
    }

    private fun chooseAspect() {
        AlertDialog.Builder(this).setTitle("映像比")
            .setSingleChoiceItems(AspectRatioSurfaceView.ASPECT_LABELS, binding.surface.displayAspect) { d, i ->
                binding.surface.displayAspect = i
                prefs.edit().putInt(KEY_ASPECT, i).apply()
                d.dismiss()
            }.show()
    }

    private fun chooseMode() {
        val modes = OvlinkProto.MODES_SELECTABLE
        AlertDialog.Builder(this).setTitle("画質モード")
            .setSingleChoiceItems(modes.map { OvlinkProto.MODE_LABELS[it] }.toTypedArray(), modes.indexOf(mode)) { d, i ->
                mode = modes[i]
                prefs.edit().putInt(KEY_MODE, mode).apply()
                applyMode()
                d.dismiss()
            }.show()
    }

    private fun applyMode() {
        player.source.requestMode(mode, indoor)
        player.decoder.gapThresholdUs = gapThresholdOf(mode)
    }

    // フレーム間隔 2 つ分
    private fun gapThresholdOf(mode: Int) = 2 * 1_000_000L / OvlinkProto.fpsOf(mode)

    /** ファームウェア更新。映像の USB を閉じてから別スレッドで TxUpdater を走らせ、終われば接続し直す。 */
    private fun runUpdate() {
        player.source.close() // 同じ USB 機器を使うので閉じる
        val log = StringBuilder()
        var step = ""
        val dialog = AlertDialog.Builder(this).setTitle("更新").setMessage("")
            .setCancelable(false).setPositiveButton("閉じる", null).show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = false
        // 更新スレッドで文字列を取り出してから画面へ渡す
        fun show(change: () -> Unit) {
            val text = synchronized(log) { change(); "$step$log" }
            runOnUiThread { dialog.setMessage(text) }
        }
        val updater = TxUpdater(this, usbManager,
            { line -> show { log.append(line).append('\n') } },
            { st, pct -> show { step = "手順 $st: $pct%\n" } })
        fun image(name: String) = assets.open("firmware/$name").use { it.readBytes() }
        Thread({
            val result = try {
                if (updater.runAuto(image("ovlink_tx_s3.bin"), image("ovlink_p4.bin"), image("ovlink_rx_s3.bin")))
                    "機体(TX)を更新しました" else "受信機(RX)を更新しました"
            } catch (e: Exception) {
                "更新できませんでした: ${e.message}"
            }
            show { log.append(result) }
            runOnUiThread {
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled = true
                connect()
            }
        }, "ovlink-update").start()
    }

    private fun toggleRecording() {
        val r = player.recorder
        if (r.isRecording) {
            r.stop()
        } else if (!r.start(player.videoWidth, player.videoHeight, OvlinkProto.fpsOf(mode))) {
            Toast.makeText(this, r.lastError ?: "録画を開始できませんでした", Toast.LENGTH_LONG).show()
        }
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        unregisterReceiver(usbReceiver)
        player.source.close()
        player.decoder.release()
        player.recorder.stop()
        player.fieldLog.stop()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.pelbetor.ovlink.USB_PERMISSION"
        private const val TICK_MS = 500L
        private const val PREFS = "ovlink"
        private const val KEY_ASPECT = "aspect"
        private const val KEY_OVERSCAN = "overscan"
        private const val KEY_MODE = "mode"
        private const val KEY_INDOOR = "indoor"
        private const val KEY_FIELD_LOG = "field_log"
    }
}
