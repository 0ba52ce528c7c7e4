/*
 * The home screen: a column of buttons, labelled through tr, for the jobs a driver starts with.
 */
package local.airuize.receiver

import android.content.Context
import android.widget.Button
import android.widget.LinearLayout

internal val startUsbLabel = arrayOf("启动USB", "Start USB", "Bắt đầu USB")
internal val choosePhoneLabel = arrayOf("选择手机", "Choose phone", "Chọn điện thoại")

internal class HomeUi(
  context: Context,
  tr: (String, String, String) -> String,
  startUsb: () -> Unit,
  choosePhone: () -> Unit,
  carBrand: () -> Unit,
  showControls: () -> Unit
) {
  val view = buttons(
    context, tr, LinearLayout.VERTICAL,
    startUsbLabel to startUsb,
    choosePhoneLabel to choosePhone,
    arrayOf("汽车品牌", "Car brand", "Hãng xe") to carBrand,
    arrayOf("控制", "Controls", "Điều khiển") to showControls
  )
}

/** A button for each action, labelled from zh, en and vi. */
internal fun buttons(
  context: Context,
  tr: (String, String, String) -> String,
  orientation: Int,
  vararg actions: Pair<Array<String>, () -> Unit>
) = LinearLayout(context).apply {
  this.orientation = orientation
  for ((label, action) in actions) {
    addView(Button(context).apply {
      text = tr(label[0], label[1], label[2])
      setOnClickListener { action() }
    })
  }
}
