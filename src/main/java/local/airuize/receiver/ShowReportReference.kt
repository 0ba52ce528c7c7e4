/*
 * Binds showReport to one ReceiverActivity; invoke casts the stored receiver back and shows the
 * report.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class ShowReportReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "showReport",
    "showReport()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).showReport()
}
