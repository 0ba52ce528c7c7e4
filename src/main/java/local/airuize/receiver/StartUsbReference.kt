/*
 * Binds startUsb to one ReceiverActivity; invoke casts the stored receiver back and starts USB on
 * it.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class StartUsbReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "startUsb",
    "startUsb()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).startUsb()
}
