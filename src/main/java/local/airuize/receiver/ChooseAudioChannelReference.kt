/*
 * Binds chooseAudioChannel to one ReceiverActivity, so invoking this function opens that
 * activity's audio channel choice.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class ChooseAudioChannelReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "chooseAudioChannel",
    "chooseAudioChannel()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).chooseAudioChannel()
}
