/*
 * Calls choosePhone on the bound activity, matching ChoosePhoneReference but as a separate
 * function object.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class ChoosePhoneReference2(receiver: ReceiverActivity) :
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
