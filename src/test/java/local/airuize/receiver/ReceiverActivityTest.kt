/*
 * Each job of the activity as a person reaches it: buttons tapped, dialog items picked.
 */
package local.airuize.receiver

import android.Manifest.permission.RECORD_AUDIO
import android.media.AudioManager.STREAM_ALARM
import android.media.AudioManager.STREAM_MUSIC
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToneGenerator

/**
 * The activity is built lazily, so a test can attach a phone before it starts.
 */
@RunWith(RobolectricTestRunner::class)
class ReceiverActivityTest {
  private val activity by lazy {
    Robolectric.buildActivity(ReceiverActivity::class.java).setup().get()
  }
  private val prefs get() = activity.getSharedPreferences("receiver", 0)
  /**
   * log appends by posting to the main looper, and tap idles that looper, so the text is current
   * after each tap.
   */
  private val log get() = activity.logView.text.toString()
  /**
   * These expected orders follow the order in which buttons adds its children.
   */
  private val home = listOf("Start USB", "Choose phone", "Car brand", "Controls")
  private val quickActions = listOf("Home", "Projection", "Start USB", "Choose phone")

  private fun tap(vararg labels: String) = labels.forEach(activity::tap)

  private fun assertShown(buttons: List<String>, projection: Int = View.GONE) {
    assertEquals(buttons, activity.shownButtons().map { it.text.toString() })
    assertEquals(projection, activity.projection.visibility)
  }

  @Test
  fun startShowsHomeUnderTheAppName() {
    assertShown(home)
    // With no car_name saved, the title is the application label, which this test expects to be
    // "Receiver".
    assertEquals("Receiver", activity.title)
    assertEquals(STREAM_MUSIC, activity.volumeControlStream)
  }

  @Test
  fun controlsShowQuickActionsAndControls() {
    tap("Controls")
    assertShown(quickActions + listOf("Audio channel", "Self test", "Report", "Export report"))
  }

  @Test
  fun projectionShowsTheSurfaceAndQuickActions() {
    tap("Controls", "Projection")
    assertShown(quickActions, View.VISIBLE)
  }

  @Test
  fun homeHidesTheRest() {
    tap("Controls", "Home")
    assertShown(home)
  }

  @Test
  fun carBrandIsSavedAndTitled() {
    // "Mazda" is not a shown button, so tap picks it from the open dialog. The title comes from
    // car_name, so this pick must set that too.
    tap("Car brand", "Mazda")
    assertEquals("Mazda", prefs.getString("car_brand", null))
    assertEquals("Mazda", activity.title)
  }

  @Test
  fun choosePhoneLogsWhenNoneIsAttachedAndSavesThePick() {
    tap("Choose phone")
    assertTrue(log.contains("No phone attached"))
    // choosePhone reads the device list on each call, so a phone attached after start is found.
    attachPhone("Pixel")
    tap("Choose phone", "Pixel")
    assertEquals("Pixel", prefs.getString("phone", null))
  }

  @Test
  fun startUsbOpensThePhoneAndShowsProjection() {
    attachPhone("Pixel")
    tap("Start USB")
    assertTrue(log.contains("Connected: Pixel"))
    assertShown(quickActions, View.VISIBLE)
  }

  @Test
  fun audioChannelIsSavedTriedAndApplied() {
    tap("Controls", "Audio channel", "Alarm")
    assertEquals(STREAM_ALARM, prefs.getInt("audio_channel", -1))
    assertEquals(STREAM_ALARM, activity.volumeControlStream)
    assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
  }

  @Test
  fun selfTestAsksForTheMicrophoneThenRunsItForASecond() {
    tap("Controls", "Self test")
    // The first tap only asks for the permission. After it is granted, the second tap starts the
    // uplink, and 1500 ms is past the 1000 ms close, so the end line has been logged.
    assertEquals(RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    assertTrue(log.contains("needs the microphone"))
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
    tap("Self test")
    settle(1500)
    assertTrue(log.contains("PCM 麦克风上行已启动"))
    assertTrue(log.contains("麦克风上行结束"))
    assertTrue(activity.diagnostics.microphoneSentPackets.get() > 0)
  }

  @Test
  fun reportShowsSettingsFiguresAndLog() {
    tap("Car brand", "BYD", "Choose phone", "Controls", "Report")
    val report = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()
    // The first log line directly follows the last counter, so nothing was logged before "No phone
    // attached".
    assertTrue(report.contains("car_brand: BYD\ncar_name: BYD\n"))
    assertTrue(report.contains("microphoneSentPackets: 0\nNo phone attached"))
  }

  @Test
  fun exportReportWritesTheFileAndLogsItsPath() {
    tap("Controls", "Export report")
    val file = File(activity.getExternalFilesDir(null), "receiver-report.txt")
    // Fresh preferences leave car_brand blank, and it is the first line.
    assertTrue(file.readText().startsWith("car_brand: \n"))
    assertTrue(log.contains(file.path))
  }

  @Test
  @Config(qualifiers = "zh")
  fun trGivesChineseForAChineseDevice() = assertShown(listOf("启动USB", "选择手机", "汽车品牌", "控制"))

  @Test
  @Config(qualifiers = "vi")
  fun trGivesVietnameseForAVietnameseDevice() =
    assertShown(listOf("Bắt đầu USB", "Chọn điện thoại", "Hãng xe", "Điều khiển"))
}
