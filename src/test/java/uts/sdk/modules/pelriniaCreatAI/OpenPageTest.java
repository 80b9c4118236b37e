/*
 * Opens the create page through openPageByJs on a UniHostActivity, builds that page from the
 * intent it started, acts on it, and hands its result back to the host with receiveResult, as
 * Android would. Each test runs a local HTTP backend whose URL reaches the page through the
 * pelrinia.backend system property. Each OpenPageResult that reaches success, fail or complete is
 * recorded as name, success, data, error and exitType in one string, so routing and payload are
 * compared together.
 */
package uts.sdk.modules.pelriniaCreatAI;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import backend.BackendStandIn;
import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.ui.CreateFirstActivity;
import com.pelrinia.pagetest.ui.CreateFirstActivityTest;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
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
    /**
     * The intent that openPage started; the page is built from it, and results are returned
     * against it.
     */
    private Intent started;
    private BackendStandIn backend;

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start(); // the page creates an agent
        // Must be set before any page is built, since it gives the page the backend's address.
        System.setProperty("pelrinia.backend", backend.url());
        activity = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
    }

    @After
    public void tearDown() {
        // Cleared and stopped after each test, so the next test starts with its own backend.
        System.clearProperty("pelrinia.backend");
        backend.stop();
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

    /** Calls openPageByJs as the JS bridge does; keeps the intent that it started. */
    private void launch() {
        got.clear();
        OpenPageOptionsJSONObject options = new OpenPageOptionsJSONObject();
        options.setSuccess(js("success"));
        options.setFail(js("fail"));
        options.setComplete(js("complete"));
        IndexKt.openPageByJs(options);
        // getNextStartedActivityForResult takes the intent off the queue, so each launch consumes
        // the one it started.
        started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(CreateFirstActivity.class.getName(), started.getComponent().getClassName());
    }

    /** Launches, then builds the page from the intent that openPage started. */
    private CreateFirstActivity openPage() {
        launch();
        return Robolectric.buildActivity(CreateFirstActivity.class, started).setup().get();
    }

    /** Hands the finished page's own result code and intent to the uni activity, as Android does. */
    private List<String> returnFrom(Activity page) {
        assertTrue(page.isFinishing());
        // Feeds the page's result code and intent to the host as its activity result.
        shadowOf(activity).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        return got;
    }

    @Test
    public void flowSuccessGoesToSuccess() {
        CreateFirstActivity page = openPage();
        CreateFirstActivityTest.makeReady(page).performClick();
        // the camera flow ends as LoadingActivity reports it
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result_data", "created").putExtra("exit_type", "completed"));
        // RESULT_OK with result_data and exit_type extras becomes success and then complete,
        // carrying data created, no error and exit type completed.
        assertEquals(List.of("success true created null completed", "complete true created null completed"),
                returnFrom(page));
    }

    @Test
    public void cancelledAndStaleResultsGoToFail() {
        CreateFirstActivity page = openPage();
        // The back button finishes the page as a cancel, reported as fail with 用户取消 and exit type
        // cancelled.
        page.findViewById(R.id.iv_back).performClick();
        assertEquals(List.of("fail false null 用户取消 cancelled", "complete false null 用户取消 cancelled"),
                returnFrom(page));
        // A success written before this launch (an earlier flow's) is not taken.
        launch();
        // This stored success is timestamped 60 s before now, so it predates this launch; the host
        // must ignore it and fail on the cancelled result instead.
        activity.getSharedPreferences("pelrinia_apge_result", Context.MODE_PRIVATE).edit()
                .putString("activity_result", "{\"success\":true,\"data\":\"old\"}")
                .putLong("result_timestamp", System.currentTimeMillis() - 60000)
                .commit();
        shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, new Intent().putExtra("exit_type", "cancelled"));
        // RESULT_CANCELED is 0, which is the value the error message quotes.
        assertEquals(List.of("fail false null 未获取到页面结果 (resultCode=0) cancelled",
                        "complete false null 未获取到页面结果 (resultCode=0) cancelled"), got);
    }
}
