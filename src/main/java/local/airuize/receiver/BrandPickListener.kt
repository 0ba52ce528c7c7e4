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
  override fun onClick(dialog: DialogInterface, which: Int) {
    // which indexes brands directly, so the dialog has to list its items in the order of brands.
    val selected = brands[which]
    prefs.edit()
      .putString("car_brand", selected)
      .putString("car_name", selected)
      .commit()
    dialog.dismiss()
  }
}
