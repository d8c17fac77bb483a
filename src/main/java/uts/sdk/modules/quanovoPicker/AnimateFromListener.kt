package uts.sdk.modules.quanovoPicker

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Clears the board's animation start state and redraws it once the animation ends.
 */
internal class AnimateFromListener(private val board: ImageEditorView.Board) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // onAnimationEnd also runs on cancel, so the board always ends at t = 1 with no start
        // state.
        board.animFrom = null
        board.animT = 1f
        board.invalidate()
    }
}
