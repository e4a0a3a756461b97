/*
 * Stops the pull-to-refresh container from taking over mostly horizontal drags. The touch-down
 * position is stored, and on each move the distance from it decides whether to let the gesture
 * pass to a child or to defer to the base class's vertical refresh handling.
 */
package com.melvonix.dhome.v2.utils

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class CSwipeRefreshLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : SwipeRefreshLayout(context, attrs) {
    /**
     * Scaled touch slop is the smallest move in pixels that counts as a drag, which filters out
     * finger jitter.
     */
    private val mTouchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var mPrevx = 0f
    private var mPrevy = 0f

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                val ev1: MotionEvent = MotionEvent.obtain(ev)
                mPrevx = ev1.x
                val ev2: MotionEvent = MotionEvent.obtain(ev)
                mPrevy = ev2.y
            }
            // The distances are measured from the down point, not from the previous move. For
            // example, a drag of dx 30 and dy 10 with a slop of 24 returns false, so this view
            // does not intercept and the child keeps the gesture.
            MotionEvent.ACTION_MOVE -> {
                val evX: Float = ev.x
                val evY: Float = ev.y
                val xDiff: Float = Math.abs(evX - mPrevx)
                val yDiff: Float = Math.abs(evY - mPrevy)
                if (xDiff > mTouchSlop && xDiff > yDiff) {
                    return false
                }
            }
        }
        return super.onInterceptTouchEvent(ev)
    }


}
