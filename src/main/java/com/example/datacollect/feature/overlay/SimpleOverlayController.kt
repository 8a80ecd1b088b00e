/*
 * Manages one floating window that shows a SimpleOverlayView above other apps. show creates the
 * view and its window on first use; after that it only refreshes the text. hide removes the window
 * and drops the reference, so isShowing turns false and the next show builds a fresh view at the
 * default position. The touch listener shares the window's layout params, so it can move the
 * window on drag and report double taps to the optional callback.
 */
package com.example.datacollect.feature.overlay

import android.app.Activity
import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import kotlin.math.abs

class SimpleOverlayController(
    private val activity: Activity,
    private val onDoubleTap: (() -> Unit)? = null
) {

    private val windowManager = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    private var overlayView: SimpleOverlayView? = null

    /**
     * Reflects the held reference, not the window's actual attachment state.
     */
    fun isShowing(): Boolean = overlayView != null

    fun show(title: String, entries: List<Pair<String, String>>) {
        var currentView = overlayView
        if (currentView == null) {
            currentView = createOverlayView()
            val layoutParams = createLayoutParams()
            attachDragSupport(currentView, layoutParams)
            windowManager.addView(currentView, layoutParams)
            overlayView = currentView
        }
        currentView.update(title, entries)
    }

    fun update(title: String, entries: List<Pair<String, String>>) {
        // Does nothing while hidden; the content is not buffered for a later show.
        overlayView?.update(title, entries)
    }

    fun hide() {
        overlayView?.let { view ->
            try {
                // removeView throws IllegalArgumentException for a view that is not attached. The
                // check and the catch let hide be called repeatedly, and the reference is cleared
                // in every case.
                if (view.isAttachedToWindow) {
                    windowManager.removeView(view)
                }
            } catch (_: IllegalArgumentException) {
            }
        }
        overlayView = null
    }

    fun destroy() {
        hide()
    }

    private fun createOverlayView(): SimpleOverlayView {
        return SimpleOverlayView(activity)
    }

    private fun attachDragSupport(view: View, layoutParams: WindowManager.LayoutParams) {
        var initialX = 0
        var initialY = 0
        var touchStartX = 0f
        var touchStartY = 0f
        var lastTapAt = 0L
        var dragged = false
        // The threshold is converted from dp to pixels, so at density 3 it is 36 px.
        val touchSlop = (12 * activity.resources.displayMetrics.density).toInt()

        view.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    initialX = layoutParams.x
                    initialY = layoutParams.y
                    touchStartX = event.rawX
                    touchStartY = event.rawY
                    dragged = false
                    // Returning true on DOWN is required to receive the MOVE and UP events that
                    // follow.
                    true
                }

                MotionEvent.ACTION_MOVE -> {
                    val movedX = event.rawX - touchStartX
                    val movedY = event.rawY - touchStartY
                    if (!dragged && (abs(movedX) > touchSlop || abs(movedY) > touchSlop)) {
                        dragged = true
                    }
                    // The position is recomputed from the start point plus the total movement, so
                    // rounding errors do not accumulate. Moves below the slop still shift the
                    // window, but the touch can still count as a tap.
                    layoutParams.x = initialX + (event.rawX - touchStartX).toInt()
                    layoutParams.y = initialY + (event.rawY - touchStartY).toInt()
                    windowManager.updateViewLayout(view, layoutParams)
                    true
                }

                MotionEvent.ACTION_UP -> {
                    view.performClick()
                    // Two taps within 300 ms without dragging count as a double tap
                    if (!dragged) {
                        val now = System.currentTimeMillis()
                        if (now - lastTapAt <= 300) {
                            onDoubleTap?.invoke()
                            // Resetting to 0 makes a third quick tap start a new pair. For
                            // example, taps at 1000, 1250 and 1400 ms fire the callback once, at
                            // 1250.
                            lastTapAt = 0L
                        } else {
                            lastTapAt = now
                        }
                    }
                    true
                }

                else -> false
            }
        }
    }

    private fun createLayoutParams(): WindowManager.LayoutParams {
        return WindowManager.LayoutParams().apply {
            width = WindowManager.LayoutParams.WRAP_CONTENT
            height = WindowManager.LayoutParams.WRAP_CONTENT
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            // NOT_FOCUSABLE leaves key input to the windows behind, and NO_LIMITS lets the window
            // be dragged past the screen edges. TYPE_APPLICATION_OVERLAY requires the overlay
            // permission.
            flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            gravity = Gravity.TOP or Gravity.START
            // These are pixel offsets from the top-left corner, given the TOP|START gravity.
            x = 24
            y = 120
        }
    }
}
