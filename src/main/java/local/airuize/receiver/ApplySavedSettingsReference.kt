/*
 * Binds applySavedSettings to one ReceiverActivity; invoking it makes that activity apply its
 * stored settings again.
 */
@file:Suppress("INCONSISTENT_TYPE_PARAMETER_VALUES")
package local.airuize.receiver

internal class ApplySavedSettingsReference(receiver: ReceiverActivity) :
  kotlin.jvm.internal.FunctionReferenceImpl(
    0,
    receiver,
    ReceiverActivity::class.java,
    "applySavedSettings",
    "applySavedSettings()V",
    0
  ), () -> Unit {
  override fun invoke() = (receiver as ReceiverActivity).applySavedSettings()
}
