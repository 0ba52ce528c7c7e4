/*
 * Binds selfTest to one ReceiverActivity; invoke casts the stored receiver back and runs the self
 * test.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class SelfTestReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "selfTest",
    "selfTest()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).selfTest()
}
