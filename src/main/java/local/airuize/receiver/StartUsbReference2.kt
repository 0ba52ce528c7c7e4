/*
 * Calls startUsb on the bound activity, matching StartUsbReference but as a separate function
 * object.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class StartUsbReference2(receiver: ReceiverActivity) :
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
