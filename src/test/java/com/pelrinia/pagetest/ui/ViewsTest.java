/*
 * Checks two custom views on a plain Activity: CustomDialog built through its Builder, and
 * WaveAnimationView. For the dialog it confirms that each button runs its listener while the
 * dialog is still showing and then dismisses it, and that a button given no text gets no handler.
 * For the wave it counts invalidate() calls to confirm that frames are drawn only between
 * startAnimation and stopAnimation.
 */
package com.pelrinia.pagetest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrinia.pagetest.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * JUnit creates a new test instance for each test method, so each test gets its own freshly
     * set-up activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void dialogShowsMessageAndEachButtonRunsItsListenerThenDismisses() {
        List<String> clicks = new ArrayList<>();
        // A one-element array lets the listener lambdas refer to the dialog before it has been
        // assigned.
        CustomDialog[] dialog = new CustomDialog[1];
        dialog[0] = new CustomDialog.Builder(activity).setMessage("需要相机和麦克风权限")
                .setPositiveButton("允许", v -> clicks.add("允许 " + dialog[0].isShowing()))
                .setNegativeButton("不同意", v -> clicks.add("不同意 " + dialog[0].isShowing()))
                .create();
        dialog[0].show();
        assertEquals("需要相机和麦克风权限",
                ((TextView) dialog[0].findViewById(R.id.tv_message)).getText().toString());
        Button positive = dialog[0].findViewById(R.id.btn_positive);
        assertEquals("允许", positive.getText().toString());
        positive.performClick();
        assertFalse(dialog[0].isShowing());
        // The same dialog is shown again so the negative button can be checked after the positive
        // one has dismissed it.
        dialog[0].show();
        dialog[0].findViewById(R.id.btn_negative).performClick();
        assertFalse(dialog[0].isShowing());
        assertEquals(List.of("允许 true", "不同意 true"), clicks);
    }

    @Test
    public void dialogButtonWithoutTextGetsNoHandler() {
        // With no negative text, the negative button has no listener, so clicking it leaves the
        // dialog open.
        CustomDialog dialog = new CustomDialog.Builder(activity).setMessage("m")
                .setPositiveButton("好", null).create();
        dialog.show();
        Button negative = dialog.findViewById(R.id.btn_negative);
        assertFalse(negative.hasOnClickListeners());
        negative.performClick();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_positive).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void waveAnimatesWhileStartedAndHidesWhenStopped() {
        int[] frames = new int[1];
        // The anonymous subclass counts every invalidate() call as one drawn frame.
        WaveAnimationView wave = new WaveAnimationView(activity) {
            @Override
            public void invalidate() {
                frames[0]++;
                super.invalidate();
            }
        };
        wave.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        // Even under an EXACTLY 500x500 spec the view measures 84x70, so it keeps its own size
        // instead of the parent's.
        assertEquals(84, wave.getMeasuredWidth());
        assertEquals(70, wave.getMeasuredHeight());

        wave.setVisibility(View.GONE);
        // startAnimation makes the view visible even when it was GONE, and more than 10 frames
        // must be drawn in 500 ms.
        wave.startAnimation();
        assertEquals(View.VISIBLE, wave.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(frames[0] > 10);

        wave.stopAnimation();
        assertEquals(View.GONE, wave.getVisibility());
        // After stopAnimation the view is GONE and another 500 ms adds no frames.
        int afterStop = frames[0];
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(afterStop, frames[0]);
    }
}
