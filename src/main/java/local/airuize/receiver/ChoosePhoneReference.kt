/*
 * Binds choosePhone to one ReceiverActivity; invoke casts the stored receiver back and calls
 * choosePhone.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class ChoosePhoneReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "choosePhone",
    "choosePhone()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).choosePhone()
}
