/*
 * Draws the insetForeground drawable over the system-window inset bands at the edges of a
 * FrameLayout, on top of its children. fitSystemWindows stores the insets, turns drawing on when a
 * drawable exists and schedules a redraw; draw then paints four bands from those insets.
 */
package net.WeltaFen.quranmp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {
    private Drawable scrimDrawable;
    private Rect scrimBounds = new Rect();
    private Rect insets;
    private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);
        initFromAttributes(context, attrs, defaultStyle);
    }

    /**
     * Reads the optional insetForeground drawable; without it, the bands are never painted.
     */
    private void initFromAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        final TypedArray a =
                context.obtainStyledAttributes(
                        attrs,
                        R.styleable.ScrimInsetsFrameLayout,
                        defaultStyle,
                        0);
        if (a == null) {
            return;
        }
        scrimDrawable =
                a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
        a.recycle();
        // Drawing stays off until fitSystemWindows supplies insets.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        if (insets != null && scrimDrawable != null) {
            // The canvas is shifted by the scroll offset so the bands stay at the view's visible
            // edges while content scrolls, and restoreToCount undoes the shift. Example: with
            // width 1080, height 1920, top inset 63, bottom 126 and side insets 0, the top band
            // spans y 0 to 63, the bottom band y 1794 to 1920, and both side bands have zero
            // width.
            final int sc = canvas.save();
            canvas.translate(getScrollX(), getScrollY());
            // Top
            scrimBounds.set(0, 0, width, insets.top);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Bottom
            scrimBounds.set(0, height - insets.bottom, width, height);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Left
            scrimBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            // Right
            scrimBounds.set(
                    width - insets.right, insets.top, width, height - insets.bottom);
            scrimDrawable.setBounds(scrimBounds);
            scrimDrawable.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Super is not called, so the insets are not applied as padding, and returning true marks
        // them consumed.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Registering the view as the drawable's callback lets an animated or state-changing
            // drawable request redraws; onDetachedFromWindow clears it again.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback onInsetsCallback) {
        insetsCallback = onInsetsCallback;
    }

    public interface OnInsetsCallback {
    }
}
