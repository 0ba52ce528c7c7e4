/*
 * Wraps the activity's showHome call as a no-argument function.
 */
package local.airuize.receiver

internal class ShowHomeLambda(
  private val activity: ReceiverActivity
) : () -> Unit {
  override fun invoke() = activity.showHome()
}
