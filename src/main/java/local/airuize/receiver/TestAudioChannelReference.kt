/*
 * Binds testAudioChannel to one ReceiverActivity as an Int-taking function; invoke passes kind
 * through unchanged to that activity.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class TestAudioChannelReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    ReceiverActivity::class.java,
    "testAudioChannel",
    "testAudioChannel(I)V",
    0
  ), (Int) -> Unit {
  override fun invoke(kind: Int) = (receiver as ReceiverActivity).testAudioChannel(kind)
}
