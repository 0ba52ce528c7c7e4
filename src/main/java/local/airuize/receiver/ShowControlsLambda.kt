/*
 * Switches the activity from its home screen to the control layout by hiding homeUi's view and
 * showing quickActions and controls.
 */
package local.airuize.receiver

import android.view.View

internal class ShowControlsLambda(
  private val activity: ReceiverActivity
) : () -> Unit {
  override fun invoke() {
    activity.homeUi.view.visibility = View.GONE
    activity.quickActions.visibility = View.VISIBLE
    activity.controls.visibility = View.VISIBLE
  }
}
