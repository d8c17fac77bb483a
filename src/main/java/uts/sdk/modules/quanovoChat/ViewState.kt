package uts.sdk.modules.quanovoChat

/**
 * Plain immutable holder; radius defaults to 0 when omitted.
 */
class ViewState(
  val scale: Float,
  val tx: Float,
  val ty: Float,
  val clipLeft: Float,
  val clipTop: Float,
  val clipRight: Float,
  val clipBottom: Float,
  val radius: Float = 0f,
)
