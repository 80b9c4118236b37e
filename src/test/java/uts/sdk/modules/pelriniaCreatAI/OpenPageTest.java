package uts.sdk.modules.pelriniaCreatAI;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.pelrinia.pagetest.ui.CreateFirstActivity;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import uts.sdk.modules.UniHostActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenPageTest {
    private final List<String> got = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
    }

    private UTSCallback js(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                OpenPageResult r = (OpenPageResult) args[0];
                got.add(name + " " + r.getSuccess() + " " + r.getData() + " " + r.getError() + " " + r.getExitType());
                return null;
            }
        };
    }

    /** Opens the page, then returns from the flow with what the screens write. */
    private List<String> openAndReturn(String json, long timestampFromNow, int resultCode, String exitType) {
        got.clear();
        OpenPageOptionsJSONObject options = new OpenPageOptionsJSONObject();
        options.setSuccess(js("success"));
        options.setFail(js("fail"));
        options.setComplete(js("complete"));
        IndexKt.openPageByJs(options);
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateFirstActivity.class.getName(), started.getComponent().getClassName());
        activity.getSharedPreferences("pelrinia_apge_result", Context.MODE_PRIVATE).edit()
                .putString("activity_result", json)
                .putLong("result_timestamp", System.currentTimeMillis() + timestampFromNow)
                .commit();
        shadowOf(activity).receiveResult(started, resultCode, new Intent().putExtra("exit_type", exitType));
        return got;
    }

    @Test
    public void flowSuccessGoesToSuccess() {
        assertEquals(List.of("success true abc null completed", "complete true abc null completed"),
                openAndReturn("{\"success\":true,\"data\":\"abc\",\"exitType\":\"completed\"}", 0,
                        Activity.RESULT_OK, "completed"));
    }

    @Test
    public void cancelledAndStaleResultsGoToFail() {
        assertEquals(List.of("fail false null 用户取消 cancelled", "complete false null 用户取消 cancelled"),
                openAndReturn("{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}", 0,
                        Activity.RESULT_CANCELED, "cancelled"));
        // A success written before this launch (an earlier flow's) is not taken.
        assertEquals(List.of("fail false null 未获取到页面结果 (resultCode=0) cancelled",
                        "complete false null 未获取到页面结果 (resultCode=0) cancelled"),
                openAndReturn("{\"success\":true,\"data\":\"old\"}", -60000, Activity.RESULT_CANCELED, "cancelled"));
    }
}
