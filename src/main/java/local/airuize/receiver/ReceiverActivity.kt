/*
 * The head unit's one activity: its screens built in code, its settings in one SharedPreferences,
 * its jobs reached through the *Reference and *Lambda objects handed to buttons and dialogs.
 */
package local.airuize.receiver

import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_IMMUTABLE
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.method.ScrollingMovementMethod
import android.view.SurfaceView
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.shilapi.xcertplay.airplay.AudioCodecKind
import com.shilapi.xcertplay.airplay.MicrophoneConfig
import java.io.File
import java.net.DatagramSocket
import java.net.InetAddress
import java.security.SecureRandom
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Keeps four screens in one vertical layout and switches between them by visibility alone.
 * Settings live in the "receiver" preferences under car_brand, car_name, phone and audio_channel.
 * The microphone and the USB connection are the only resources it holds, and onDestroy closes
 * both.
 */
class ReceiverActivity : Activity() {
  /**
   * These are internal so the tests can reach them. They are set in onCreate, and screens reads
   * them, so nothing may call show before onCreate has built all four.
   */
  internal lateinit var homeUi: HomeUi
  internal lateinit var quickActions: LinearLayout
  internal lateinit var controls: LinearLayout
  internal lateinit var projection: SurfaceView
  internal lateinit var logView: TextView
  private lateinit var prefs: android.content.SharedPreferences
  /**
   * log can run off the main thread while report iterates on the main one, and a copy-on-write
   * list lets that read walk a snapshot.
   */
  private val logLines = CopyOnWriteArrayList<String>()
  private val mainHandler = Handler(Looper.getMainLooper())
  internal val diagnostics = MediaDiagnostics()
  /**
   * At most one uplink is kept here, because selfTest closes the previous one before it starts
   * another.
   */
  private var microphone: LegacyMicrophone? = null
  private var connection: UsbDeviceConnection? = null
  private val usb get() = getSystemService(USB_SERVICE) as UsbManager
  /**
   * The same label is shown in the phone list, saved as "phone" and matched in startUsb, so a
   * device without a productName is known by its deviceName.
   */
  private val UsbDevice.label get() = productName ?: deviceName
  /**
   * This getter re-reads the fields on each call, and its order is the order in which the screens
   * are added to the layout and so appear on screen.
   */
  private val screens get() = listOf(homeUi.view, quickActions, controls, projection)

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    prefs = getSharedPreferences("receiver", MODE_PRIVATE)
    // One tr object labels all three button groups.
    val tr = TrReference(this)
    homeUi = HomeUi(
      this, tr, StartUsbReference(this), ChoosePhoneReference(this), CarBrandLambda(this),
      ShowControlsLambda(this)
    )
    // The Start USB and Choose phone entries reuse the same label arrays as the home screen, so
    // both places show the same words.
    quickActions = buttons(
      this, tr, LinearLayout.HORIZONTAL,
      arrayOf("首页", "Home", "Trang chủ") to ShowHomeLambda(this),
      arrayOf("投屏", "Projection", "Trình chiếu") to ShowProjectionReference(this),
      startUsbLabel to StartUsbReference2(this),
      choosePhoneLabel to ChoosePhoneReference2(this)
    )
    // The log view is built before controls so that it can be added as their last child.
    logView = TextView(this).apply { movementMethod = ScrollingMovementMethod() }
    controls = buttons(
      this, tr, LinearLayout.VERTICAL,
      arrayOf("音频通道", "Audio channel", "Kênh âm thanh") to ChooseAudioChannelReference(this),
      arrayOf("自检", "Self test", "Tự kiểm tra") to SelfTestReference(this),
      arrayOf("报告", "Report", "Báo cáo") to ShowReportReference(this),
      arrayOf("导出报告", "Export report", "Xuất báo cáo") to ExportReportReference(this)
    ).apply { addView(logView) }
    projection = SurfaceView(this)
    // Every screen is added once, and afterwards only show changes what is visible.
    setContentView(LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      screens.forEach(::addView)
    })
    // Applying settings before showHome means a saved car name and audio channel take effect from
    // the first frame.
    applySavedSettings()
    showHome()
  }

  override fun onDestroy() {
    microphone?.close()
    connection?.close()
    super.onDestroy()
  }

  /**
   * Any screen not passed in is set to GONE. For example, showProjection leaves projection and
   * quickActions visible and hides home and controls.
   */
  private fun show(vararg shown: View) {
    for (screen in screens) {
      screen.visibility = if (screen in shown) View.VISIBLE else View.GONE
    }
  }

  fun showHome() = show(homeUi.view)

  fun showProjection() = show(projection, quickActions)

  /**
   * Only the first locale's language code counts, and any language other than zh or vi gets the
   * English text.
   */
  fun tr(zh: String, en: String, vi: String) =
    when (resources.configuration.locales[0].language) {
      "zh" -> zh
      "vi" -> vi
      else -> en
    }

  /** Callable from any thread: the view is touched on the main one. */
  fun log(message: String) {
    // The line reaches logLines at once but reaches the view only when the main looper runs the
    // post, so a report can hold a line the view does not show yet.
    logLines.add(message)
    mainHandler.post { logView.append(message + "\n") }
  }

  fun showCarBrandPicker() {
    val brands = arrayOf("Toyota", "Honda", "Mazda", "Hyundai", "Kia", "Ford", "BYD", "VinFast")
    val applySavedSettings = ApplySavedSettingsReference(this)
    // Reapplying settings on dismiss makes the title follow whatever the picker saved.
    AlertDialog.Builder(this)
      .setItems(brands, BrandPickListener(brands, prefs))
      .setOnDismissListener { applySavedSettings() }
      .show()
  }

  fun applySavedSettings() {
    // With no car_name saved, the title falls back to the application's label.
    title = prefs.getString("car_name", null) ?: applicationInfo.loadLabel(packageManager)
    // STREAM_MUSIC is used until an audio channel has been chosen.
    volumeControlStream = prefs.getInt("audio_channel", AudioManager.STREAM_MUSIC)
  }

  private fun noPhone() = log(tr("未连接手机", "No phone attached", "Chưa kết nối điện thoại"))

  fun choosePhone() {
    val names = usb.deviceList.values.map { it.label }.toTypedArray()
    if (names.isEmpty()) return noPhone()
    AlertDialog.Builder(this)
      .setItems(names) { _, i ->
        prefs.edit().putString("phone", names[i]).commit()
        log(tr("已选择手机：", "Phone chosen: ", "Đã chọn điện thoại: ") + names[i])
      }
      .show()
  }

  fun startUsb() {
    val devices = usb.deviceList.values
    // The saved phone is tried first. If it is not attached, or none is saved, the first device is
    // used, and with no devices at all the method logs and returns.
    val device = devices.firstOrNull { it.label == prefs.getString("phone", null) }
      ?: devices.firstOrNull() ?: return noPhone()
    // The method does not wait for the answer: it asks, logs and returns, and the next tap tries
    // again.
    if (!usb.hasPermission(device)) {
      val intent = Intent("$packageName.USB_PERMISSION").setPackage(packageName)
      usb.requestPermission(device, PendingIntent.getBroadcast(this, 0, intent, FLAG_IMMUTABLE))
      return log(
        tr("已请求USB权限，允许后请再点一次", "USB permission asked; tap again once allowed",
          "Đã xin quyền USB; cho phép rồi nhấn lại")
      )
    }
    // A failed open only logs, so any earlier connection stays in place.
    val opened = usb.openDevice(device)
      ?: return log(tr("无法打开：", "Cannot open: ", "Không mở được: ") + device.label)
    // The old connection is closed only after the new one has opened.
    connection?.close()
    connection = opened
    log(tr("已连接：", "Connected: ", "Đã kết nối: ") + device.label)
    showProjection()
  }

  fun chooseAudioChannel() {
    // The index i selects both this stream and the label in the same position below. For example,
    // picking Alarm (i = 2) stores STREAM_ALARM.
    val streams = intArrayOf(
      AudioManager.STREAM_MUSIC, AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_ALARM,
      AudioManager.STREAM_NOTIFICATION
    )
    val testAudioChannel = TestAudioChannelReference(this)
    val applySavedSettings = ApplySavedSettingsReference(this)
    AlertDialog.Builder(this)
      .setItems(
        arrayOf(
          tr("媒体", "Media", "Đa phương tiện"), tr("通话", "Call", "Cuộc gọi"),
          tr("闹钟", "Alarm", "Báo thức"), tr("通知", "Notification", "Thông báo")
        )
      ) { _, i ->
        prefs.edit().putInt("audio_channel", streams[i]).commit()
        testAudioChannel(streams[i])
        applySavedSettings()
      }
      .show()
  }

  fun testAudioChannel(kind: Int) {
    // The tone plays for 200 ms on the chosen stream at half volume, and it is released 300 ms
    // later, after it has ended.
    val tone = ToneGenerator(kind, ToneGenerator.MAX_VOLUME / 2)
    tone.startTone(ToneGenerator.TONE_PROP_BEEP, 200)
    mainHandler.postDelayed(tone::release, 300)
    log(tr("测试音频通道 ", "Tone on audio stream ", "Âm thử trên luồng ") + kind)
  }

  fun selfTest() {
    // Without RECORD_AUDIO the method asks for it and returns, and the user taps again once it is
    // granted.
    if (checkSelfPermission(RECORD_AUDIO) != PERMISSION_GRANTED) {
      requestPermissions(arrayOf(RECORD_AUDIO), 1)
      return log(tr("自检需要录音权限", "Self test needs the microphone", "Tự kiểm tra cần micrô"))
    }
    microphone?.close()
    val loopback = InetAddress.getLoopbackAddress()
    // The sink is bound to an ephemeral loopback port that serves as the uplink's destination;
    // nothing here reads from it.
    val sink = DatagramSocket(0, loopback)
    // Each run gets a fresh 32-byte key, the ChaCha20 key size.
    val key = ByteArray(32).also(SecureRandom()::nextBytes)
    // At 16 kHz mono, 640 bytes are 320 two-byte samples, which is 20 ms, matching
    // samplesPerPacket.
    val config = MicrophoneConfig(
      codec = AudioCodecKind.PCM, sampleRate = 16000, channels = 1, frameBytes = 640,
      bitrate = 24000, audioType = "default", host = loopback, port = sink.localPort, key = key,
      payloadType = 96, samplesPerPacket = 320
    )
    val running = LegacyMicrophone(config, LogReference(this), diagnostics)
    microphone = running
    // The runnable closes the running and sink it captured, not the field, so a second test
    // started within the second is not cut short by the first one's timer.
    mainHandler.postDelayed({ running.close(); sink.close() }, 1000)
  }

  private fun report() = buildString {
    for (key in listOf("car_brand", "car_name", "phone", "audio_channel")) {
      // An unset key prints as an empty value, for example "car_name: ".
      appendLine("$key: ${prefs.all[key] ?: ""}")
    }
    with(diagnostics) {
      appendLine("microphoneReadBytes: $microphoneReadBytes")
      appendLine("microphoneZeroReads: $microphoneZeroReads")
      appendLine("microphoneNonZeroFrames: $microphoneNonZeroFrames")
      appendLine("microphoneSentPackets: $microphoneSentPackets")
    }
    // The log follows the four counters in the order it was written.
    logLines.forEach(::appendLine)
  }

  fun showReport() {
    AlertDialog.Builder(this)
      .setMessage(report())
      .setPositiveButton(android.R.string.ok, null)
      .show()
  }

  fun exportReport() {
    try {
      // The same file name is used each time, so an export overwrites the last one. Any exception
      // is logged rather than thrown.
      val file = File(getExternalFilesDir(null), "receiver-report.txt")
      file.writeText(report())
      log(tr("报告已导出：", "Report exported: ", "Đã xuất báo cáo: ") + file.path)
    } catch (e: Exception) {
      log(tr("导出报告失败：", "Export failed: ", "Xuất báo cáo thất bại: ") + e)
    }
  }
}
