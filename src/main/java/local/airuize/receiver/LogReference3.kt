/*
 * Forwards each message to the bound activity's log, the same way LogReference and LogReference2
 * do.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class LogReference3(receiver: ReceiverActivity) :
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
