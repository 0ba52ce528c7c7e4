/*
 * Binds exportReport to one ReceiverActivity; invoke casts the stored receiver back and exports
 * the report.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class ExportReportReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "exportReport",
    "exportReport()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).exportReport()
}
