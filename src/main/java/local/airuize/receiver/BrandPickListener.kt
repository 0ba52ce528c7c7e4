/*
 * Saves the brand tapped in a dialog under both "car_brand" and "car_name", then closes the
 * dialog.
 */
package local.airuize.receiver

import android.content.DialogInterface

class BrandPickListener(
  private val brands: Array<String>,
  private val prefs: android.content.SharedPreferences
) : DialogInterface.OnClickListener {
  override fun onClick(di: DialogInterface, i: Int) {
    // i indexes brands directly, so the dialog has to list its items in the same order as brands.
    val selected = brands[i]
    prefs.edit()
      .putString("car_brand", selected)
      .putString("car_name", selected)
      .commit()
    di.dismiss()
  }
}
