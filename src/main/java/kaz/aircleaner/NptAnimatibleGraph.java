/*
 * Draws one rectangle whose width is the stored fraction of the view's width. setProgressColor
 * sets the paint colour and moves the fraction either at once or with a 500 ms animation from the
 * current value, and every change invalidates the view so onDraw repaints it.
 */
package kaz.aircleaner;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar filled from the left to a fraction of its width, in a colour, over the view's
 * background.
 */
public class NptAnimatibleGraph extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float fraction;

    public NptAnimatibleGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The colour of a remaining life in percent, in the colours and at the thresholds of the
     * filter alerts (filter_alert_red_alert, filter_alert_yellow_alert): red at
     * 10 or less, yellow at 20 or less, green above.
     */
    public static int colorForLevel(int percent) {
        // Example: 10 gives red, 11 and 20 give yellow, 21 gives green; negative values are red.
        if (percent <= 10) {
            return Color.rgb(211, 47, 47);
        } else if (percent <= 20) {
            return Color.rgb(255, 214, 0);
        }
        return Color.rgb(115, 170, 49);
    }

    public float getFraction() {
        return fraction;
    }

    public void setProgressColor(float fraction, int color, boolean animate) {
        paint.setColor(color);
        // Clamped to 0..1, so 1.3 fills the whole width and -0.2 draws nothing.
        final float target = Math.max(0f, Math.min(1f, fraction));
        if (!animate) {
            this.fraction = target;
            invalidate();
            return;
        }
        // The animation starts from the fraction drawn now, so a call made mid-animation continues
        // from that point.
        ValueAnimator animator = ValueAnimator.ofFloat(this.fraction, target);
        animator.setDuration(500);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                NptAnimatibleGraph.this.fraction = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.start();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: a width of 300 at fraction 0.4 fills x from 0 to 120 over the full height.
        canvas.drawRect(0, 0, getWidth() * fraction, getHeight(), paint);
    }
}
