/*
 * Wraps the activity's showCarBrandPicker call as a no-argument function.
 */
package local.airuize.receiver

internal class CarBrandLambda(
  private val activity: ReceiverActivity
) : () -> Unit {
  override fun invoke() = activity.showCarBrandPicker()
}
