/*
 * Gives a view an oval outline that fills its bounds, for shadows and clipping.
 */
package uts.sdk.modules.quanovoChat

import android.graphics.Outline
import android.view.View
import android.view.ViewOutlineProvider

// 圆形轮廓
internal class OvalOutlineProvider : ViewOutlineProvider() {
  override fun getOutline(v: View, o: Outline) {
    o.setOval(0, 0, v.width, v.height)
  }
}
