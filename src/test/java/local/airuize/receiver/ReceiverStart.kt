/*
 * The start (see README), and helpers that the tests share.
 */
package local.airuize.receiver

import android.Manifest.permission.RECORD_AUDIO
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers.setField

/**
 * Taps each label in the comma-separated taps property, after attaching a phone named by the phone
 * property if one is set, then prints the title, shown buttons, any open dialog and the log.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiverStart {
  @Test
  fun start() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
    System.getProperty("phone")?.let { attachPhone(it) }
    val activity = Robolectric.buildActivity(ReceiverActivity::class.java).setup().get()
    for (label in System.getProperty("taps", "").split(',').map(String::trim)) {
      // Empty entries are skipped, so an empty property or a trailing comma is harmless. Each tap
      // is followed by 1.5 s of settling.
      if (label.isEmpty()) continue
      activity.tap(label)
      settle(1500)
    }
    println("Title: ${activity.title}")
    println("Buttons: " + activity.shownButtons().joinToString(" | ") { it.text })
    ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }?.let {
      // An open dialog is printed as its message if it has one, otherwise as its items.
      println("Dialog: " + (shadowOf(it).message ?: shadowOf(it).items.joinToString(" | ")))
    }
    println("Log:\n${activity.logView.text}")
  }
}

internal fun attachPhone(productName: String) {
  val device = Shadow.newInstanceOf(UsbDevice::class.java)
  // A device path gives the device a deviceName, and passing true grants permission, so startUsb
  // opens it without asking.
  setField(device, "mName", "/dev/bus/usb/001/002")
  setField(device, "mProductName", productName)
  val usb = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
  shadowOf(usb).addOrUpdateUsbDevice(device, true)
}

internal fun ReceiverActivity.shownButtons() =
  window.decorView.touchables.filterIsInstance<android.widget.Button>()

/** Taps the shown button with that text, else the open dialog's item with that text. */
internal fun ReceiverActivity.tap(label: String) {
  shownButtons().firstOrNull { it.text == label }?.performClick()
    ?: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).run { clickOnItem(items.indexOf(label)) }
  // Idling runs whatever the click posted, such as log appends.
  shadowOf(Looper.getMainLooper()).idle()
}

/** Lets real time pass in small steps, with the main looper's clock kept in step. */
internal fun settle(millis: Long) {
  val start = System.currentTimeMillis()
  var passed = 0L
  while (passed < millis) {
    Thread.sleep(20)
    val now = System.currentTimeMillis() - start
    // Advancing the looper by the real time that has passed makes postDelayed work, such as the
    // self test's 1000 ms close, fire when it would on a device.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - passed))
    passed = now
  }
}
