/*
 * Binds log to one ReceiverActivity as a String-taking function; each invoke forwards its message
 * to that activity.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class LogReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    1,
    receiver,
    ReceiverActivity::class.java,
    "log",
    "log(Ljava/lang/String;)V",
    0
  ), (String) -> Unit {
  override fun invoke(message: String) = (receiver as ReceiverActivity).log(message)
}
