/*
 * Checks that vibrateByJs runs a one-shot vibration of the given length on the default vibrator,
 * read back through Robolectric's ShadowVibrator, and that a negative length vibrates nothing.
 */
package uts.sdk.modules.limeVibrate;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.VibratorManager;

import io.dcloud.uts.UTSAndroid;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class VibrateTest {
    @Test
    public void vibratesForDurationAndNegativeForZero() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        // VibratorManager is an API 31 service, so this lookup needs Robolectric running at SDK 31
        // or later.
        ShadowVibrator vibrator = shadowOf(((VibratorManager) activity.getApplicationContext()
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator());
        // Clamped to a 0 ms one-shot, which VibrationEffect rejects: nothing vibrates (the error is logged).
        IndexKt.vibrateByJs(-50);
        // 0 means no vibration was recorded.
        assertEquals(0, vibrator.getMilliseconds());
        IndexKt.vibrateByJs(300);
        assertEquals(300, vibrator.getMilliseconds());
    }
}
