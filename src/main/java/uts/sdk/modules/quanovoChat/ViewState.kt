package uts.sdk.modules.quanovoChat

/**
 * Plain immutable holder; r defaults to 0 when omitted.
 */
class ViewState(
  val s: Float,
  val tx: Float,
  val ty: Float,
  val cl: Float,
  val ct: Float,
  val cr: Float,
  val cb: Float,
  val r: Float = 0f,
)
