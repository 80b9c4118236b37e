/*
 * Drives CameraCountdownActivity under Robolectric, with FrontCamera.Sensor and FrontCamera.Device
 * registered as shadows and FrontCamera.install() called before each activity is built. The first
 * test steps the main looper's clock through the countdown, the flash overlay and the hand-off to
 * TestActivity. The second test makes the camera open late, while the user leaves the screen, and
 * checks that the device is released and that no activity is started afterwards.
 */
package com.pelrinia.pagetest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrinia.pagetest.FrontCamera;
import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrontCamera.Sensor.class, FrontCamera.Device.class})
public class CameraCountdownActivityTest {

    // Runs every main-looper task that falls due within the next ms milliseconds of Robolectric's
    // looper clock, so timed countdown steps fire in order.
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void countsDownOverFrontCameraFlashesAndOpensTest() {
        FrontCamera.install();
        ActivityController<CameraCountdownActivity> controller =
                Robolectric.buildActivity(CameraCountdownActivity.class).create();
        CameraCountdownActivity a = controller.get();
        // the display's surface for the preview (Robolectric's TextureView has none)
        ((TextureView) a.findViewById(R.id.texture_view)).setSurfaceTexture(new SurfaceTexture(false));
        // The surface texture is set between create and start, so it is already present when the
        // activity starts and resumes.
        controller.start().resume().visible();
        // The countdown text is checked only once the private captureSession field is non-null,
        // which happens on another thread, so the test polls for it.
        Wait.until(() -> ReflectionHelpers.getField(a, "captureSession") != null);
        TextView count = a.findViewById(R.id.countdown_text);
        assertEquals("倒计时: 3", count.getText().toString());
        // One tick per 1000 ms: "3" at 0 ms, "2" at 1000 ms, "1" at 2000 ms.
        advance(1000);
        assertEquals("倒计时: 2", count.getText().toString());
        advance(1000);
        assertEquals("倒计时: 1", count.getText().toString());
        View flash = a.findViewById(R.id.flash_overlay);
        // At the "1" step the flash overlay is fully opaque.
        assertEquals(1f, flash.getAlpha(), 0);
        // At 3300 ms in total the countdown text and the flash are both gone, but no activity has
        // started yet.
        advance(1300);
        assertEquals(View.GONE, count.getVisibility());
        assertEquals(0f, flash.getAlpha(), 0);
        assertEquals(View.GONE, flash.getVisibility());
        assertTrue(shadowOf(a).peekNextStartedActivity() == null);
        // At 4800 ms in total TestActivity has been started and this activity is finishing.
        advance(1500);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(TestActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(a.isFinishing());

        // Builds TestActivity from the exact intent that was started; the first child of the
        // content's first child must be a TextView reading "TestActivity".
        TestActivity test = Robolectric.buildActivity(TestActivity.class, next).setup().get();
        ViewGroup content = test.findViewById(android.R.id.content);
        assertEquals("TestActivity", ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getText().toString());
    }

    @Test
    public void leavingClosesTheCameraOpenedMeanwhileAndOpensNothing() {
        FrontCamera.install();
        ActivityController<CameraCountdownActivity> controller =
                Robolectric.buildActivity(CameraCountdownActivity.class).setup();
        CameraCountdownActivity a = controller.get();
        // The camera thread is busy, so the device opens only once the screen has begun to pause.
        CountDownLatch busy = new CountDownLatch(1);
        ((Handler) ReflectionHelpers.getField(a, "backgroundHandler")).post(() -> {
            try {
                busy.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        TextureView view = a.findViewById(R.id.texture_view);
        view.setSurfaceTexture(new SurfaceTexture(false));
        // Calls the activity's own listener directly with a 1x1 size, as if the texture had just
        // become available.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(view.getSurfaceTexture(), 1, 1);
        // The latch is released on an executor thread after 300 ms of wall-clock time, independent
        // of the looper clock advanced below.
        CompletableFuture.delayedExecutor(300, TimeUnit.MILLISECONDS).execute(busy::countDown);
        advance(1000);
        a.onBackPressed();
        // By the time pause returns, the private cameraDevice field must already be cleared, even
        // though the open was still pending on the background thread.
        controller.pause();
        assertNull(ReflectionHelpers.getField(a, "cameraDevice"));
        controller.stop().destroy();
        // 6000 ms is longer than the full 4800 ms countdown, so a countdown still running after
        // destroy would have started an activity by now.
        advance(6000);
        assertNull(shadowOf(a).peekNextStartedActivity());
    }
}
