/*
 * Binds tr to one ReceiverActivity as a three-argument function: invoke passes zh, en and vi
 * through and returns tr's string.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class TrReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    3,
    receiver,
    ReceiverActivity::class.java,
    "tr",
    "tr(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;",
    0
  ), (String, String, String) -> String {
  override fun invoke(zh: String, en: String, vi: String): String =
    (receiver as ReceiverActivity).tr(zh, en, vi)
}
