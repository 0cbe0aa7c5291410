package com.pelbetor.ovlink

import android.app.Activity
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
        player = VideoPlayer(usbManager, binding.surface, binding.osd)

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
        player.source.open(d)
    }

    override fun onDestroy() {
        handler.removeCallbacks(ticker)
        unregisterReceiver(usbReceiver)
        player.source.close()
        player.decoder.release()
        super.onDestroy()
    }

    companion object {
        private const val ACTION_USB_PERMISSION = "com.pelbetor.ovlink.USB_PERMISSION"
        private const val TICK_MS = 500L
    }
}
