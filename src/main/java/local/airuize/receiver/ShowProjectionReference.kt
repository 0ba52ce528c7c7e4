/*
 * Binds showProjection to one ReceiverActivity, so invoking this function switches that activity
 * to its projection view.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class ShowProjectionReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "showProjection",
    "showProjection()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).showProjection()
}
