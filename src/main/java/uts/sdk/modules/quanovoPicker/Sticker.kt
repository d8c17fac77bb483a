/*
 * Holds one sticker's text, colour, background and emoji flags, plus its placement: centre,
 * rotation, base size and scale.
 */
package uts.sdk.modules.quanovoPicker

/** 一枚贴纸的数据 */
internal class Sticker(
    var text: String,
    var color: Int,
    var bgMode: Boolean,
    val emoji: Boolean
) {
    var cx = 0f          // 中心 x
    var cy = 0f          // 中心 y
    var rotation = 0f    // 角度
    var size = 40f       // 基准字号（缩放前）
    var scale = 1f

    /**
     * The copy carries every placement field, so later edits to it leave this sticker unchanged.
     */
    fun copy(): Sticker = Sticker(text, color, bgMode, emoji).also {
        it.cx = cx; it.cy = cy; it.size = size; it.scale = scale; it.rotation = rotation
    }
}
