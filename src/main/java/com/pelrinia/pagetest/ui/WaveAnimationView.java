/*
 * Custom view that draws three rounded grey bars side by side, centred in the view, whose heights
 * bounce up and down out of step with each other. startAnimation builds three endlessly reversing
 * linear animators with different periods and staggered starts; each one writes one bar height and
 * invalidates the view, so onDraw redraws the bars. stopAnimation cancels the animators, resets
 * the heights and hides the view, and detaching from the window calls it too. The isAnimating flag
 * makes repeated start or stop calls do nothing.
 */
package com.pelrinia.pagetest.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class WaveAnimationView extends View {
    
    private static final int BAR_COLOR = 0xFF666666;
    private static final float BAR_WIDTH = 20f;
    private static final float BAR_SPACING = 12f;
    /**
     * Each bar animates between these heights; at 50 px a bar centred in the 70 px measured height
     * leaves 10 px above and below.
     */
    private static final float MIN_HEIGHT = 10f;
    private static final float MAX_HEIGHT = 50f;
    
    private Paint paint;
    /**
     * The starting heights differ, so the view shows uneven bars before any animation;
     * stopAnimation later sets all three to MIN_HEIGHT.
     */
    private float bar1Height = 20f;
    private float bar2Height = 30f;
    private float bar3Height = 25f;
    
    /**
     * Created anew by each startAnimation and set to null by stopAnimation, which is what the
     * delayed starts check for.
     */
    private ValueAnimator animator1, animator2, animator3;
    private boolean isAnimating = false;
    
    public WaveAnimationView(Context context) {
        super(context);
        init();
    }
    
    public WaveAnimationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    public WaveAnimationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }
    
    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(BAR_COLOR);
        paint.setStyle(Paint.Style.FILL);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measure specs are ignored: the width is 3 × 20 + 2 × 12 = 84 px and the height is a
        // fixed 70 px, in raw pixels.
        int totalWidth = (int) (BAR_WIDTH * 3 + BAR_SPACING * 2);
        int height = 70;
        setMeasuredDimension(totalWidth, height);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        // Each bar is centred vertically, so it grows and shrinks equally above and below centerY.
        float centerY = getHeight() / 2f;
        float totalWidth = BAR_WIDTH * 3 + BAR_SPACING * 2;
        // Centres the 84 px group horizontally; in a view narrower than 84 px, startX becomes
        // negative.
        float startX = (getWidth() - totalWidth) / 2f;
        
        float bar1X = startX;
        float bar1Right = bar1X + BAR_WIDTH;
        float bar2X = bar1Right + BAR_SPACING;
        float bar2Right = bar2X + BAR_WIDTH;
        float bar3X = bar2Right + BAR_SPACING;
        float bar3Right = bar3X + BAR_WIDTH;
        
        // A corner radius of 10, half of BAR_WIDTH, gives the bars fully rounded ends.
        RectF bar1 = new RectF(bar1X, centerY - bar1Height / 2, bar1Right, centerY + bar1Height / 2);
        canvas.drawRoundRect(bar1, 10f, 10f, paint);
        
        RectF bar2 = new RectF(bar2X, centerY - bar2Height / 2, bar2Right, centerY + bar2Height / 2);
        canvas.drawRoundRect(bar2, 10f, 10f, paint);
        
        RectF bar3 = new RectF(bar3X, centerY - bar3Height / 2, bar3Right, centerY + bar3Height / 2);
        canvas.drawRoundRect(bar3, 10f, 10f, paint);
    }
    
    public void startAnimation() {
        // Without this guard a second set of animators would be created while the first kept
        // running with no reference left to cancel it.
        if (isAnimating) {
            return;
        }
        isAnimating = true;
        setVisibility(VISIBLE);
        
        // Durations of 600, 800 and 700 ms per direction keep the bars out of phase; with REVERSE,
        // bar 1 goes 10 → 50 → 10 in 1200 ms.
        animator1 = ValueAnimator.ofFloat(MIN_HEIGHT, MAX_HEIGHT);
        animator1.setDuration(600L);
        animator1.setRepeatCount(ValueAnimator.INFINITE);
        animator1.setRepeatMode(ValueAnimator.REVERSE);
        animator1.setInterpolator(new LinearInterpolator());
        animator1.addUpdateListener(animation -> {
            bar1Height = (float) animation.getAnimatedValue();
            invalidate();
        });
        
        animator2 = ValueAnimator.ofFloat(MIN_HEIGHT, MAX_HEIGHT);
        animator2.setDuration(800L);
        animator2.setRepeatCount(ValueAnimator.INFINITE);
        animator2.setRepeatMode(ValueAnimator.REVERSE);
        animator2.setInterpolator(new LinearInterpolator());
        animator2.addUpdateListener(animation -> {
            bar2Height = (float) animation.getAnimatedValue();
            invalidate();
        });
        
        animator3 = ValueAnimator.ofFloat(MIN_HEIGHT, MAX_HEIGHT);
        animator3.setDuration(700L);
        animator3.setRepeatCount(ValueAnimator.INFINITE);
        animator3.setRepeatMode(ValueAnimator.REVERSE);
        animator3.setInterpolator(new LinearInterpolator());
        animator3.addUpdateListener(animation -> {
            bar3Height = (float) animation.getAnimatedValue();
            invalidate();
        });
        
        // Bars 2 and 3 start 100 ms and 200 ms after bar 1, which staggers the motion.
        animator1.start();
        
        // the animation may have been stopped before these delayed starts run
        postDelayed(() -> {
            if (animator2 != null) {
                animator2.start();
            }
        }, 100L);
        
        postDelayed(() -> {
            if (animator3 != null) {
                animator3.start();
            }
        }, 200L);
    }
    
    /**
     * Cancels and drops all three animators, so the pending delayed starts find null, then hides
     * the view with GONE so it takes no layout space.
     */
    public void stopAnimation() {
        if (!isAnimating) {
            return;
        }
        isAnimating = false;
        
        if (animator1 != null) {
            animator1.cancel();
            animator1 = null;
        }
        if (animator2 != null) {
            animator2.cancel();
            animator2 = null;
        }
        if (animator3 != null) {
            animator3.cancel();
            animator3 = null;
        }
        
        // The heights are reset so the view shows short bars if it is made visible again without
        // being restarted.
        bar1Height = MIN_HEIGHT;
        bar2Height = MIN_HEIGHT;
        bar3Height = MIN_HEIGHT;
        invalidate();
        setVisibility(GONE);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops the endless animators when the view leaves the window, so they stop updating and
        // invalidating a view that is no longer shown.
        stopAnimation();
    }
}
