/*
 * Acts as the host for the UTS plug-ins and calls their ByJs functions exactly as the JS bridge
 * would: each call gets an options object whose success, fail and complete fields are UTSCallback
 * instances that print what they receive. Nothing is asserted; the run is read from the console
 * output. It sets the uni activity, fills a calendar provider and tries adding events before and
 * after the calendar permissions are granted. It then vibrates, runs a TTS start and stop with
 * every callback registered, and opens the CreateFirstActivity page against a BackendStandIn
 * server, feeding that page's result back to the uni activity.
 */
package uts.sdk.modules;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Looper;
import android.os.VibratorManager;

import backend.BackendStandIn;
import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.ui.CreateFirstActivity;
import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.calendar.CalendarProviderStandIn;
import uts.sdk.modules.aqCalendar.AddCalendarEventOptionsJSONObject;
import uts.sdk.modules.aqCalendar.CheckCalendarPermissionOptionsJSONObject;
import uts.sdk.modules.aqCalendar.RequestCalendarPermissionOptionsJSONObject;
import uts.sdk.modules.pelriniaAsr.TtsManagerByJs;
import uts.sdk.modules.pelriniaCreatAI.OpenPageOptionsJSONObject;

/**
 * The host's part for the uni-app plug-ins: sets the uni activity, builds the options objects and
 * callbacks as the JS bridge does, calls the ByJs functions and prints what each callback receives.
 * Run: mvn -B test -Dtest=UniHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UniHostExample {
    /**
     * Expects at least one argument and prints only the first one; a byte array is shown as its
     * length instead of its contents.
     */
    private static UTSCallback print(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                Object arg = args[0];
                System.out.println("  " + name + " <- " + (arg instanceof byte[] ? ((byte[]) arg).length + " bytes" : arg));
                return null;
            }
        };
    }

    /**
     * Every event gets the same notes text and the same three printing callbacks; a null location
     * is passed through unchanged.
     */
    private static void addEvent(String title, String start, String end, String location) {
        System.out.println("addCalendarEventByJs(" + title + ", " + start + ", " + end + ")");
        AddCalendarEventOptionsJSONObject options = new AddCalendarEventOptionsJSONObject();
        options.setTitle(title);
        options.setStartDate(start);
        options.setEndDate(end);
        options.setLocation(location);
        options.setNotes("来自 UniHostExample");
        options.setSuccess(print("success"));
        options.setFail(print("fail"));
        options.setComplete(print("complete"));
        uts.sdk.modules.aqCalendar.IndexKt.addCalendarEventByJs(options);
    }

    /**
     * The permission check and the permission request each get their own labelled callbacks, so
     * their output can be told apart.
     */
    private static void checkAndRequest() {
        System.out.println("checkCalendarPermissionByJs / requestCalendarPermissionByJs");
        CheckCalendarPermissionOptionsJSONObject check = new CheckCalendarPermissionOptionsJSONObject();
        check.setSuccess(print("check success"));
        check.setFail(print("check fail"));
        check.setComplete(print("check complete"));
        uts.sdk.modules.aqCalendar.IndexKt.checkCalendarPermissionByJs(check);
        RequestCalendarPermissionOptionsJSONObject request = new RequestCalendarPermissionOptionsJSONObject();
        request.setSuccess(print("request success"));
        request.setFail(print("request fail"));
        request.setComplete(print("request complete"));
        uts.sdk.modules.aqCalendar.IndexKt.requestCalendarPermissionByJs(request);
    }

    @Test
    public void run() throws Exception {
        // UniHostActivity hands its onActivityResult calls to UTSAndroid, which is what lets the
        // page result at the end reach the openPageByJs callbacks.
        Activity activity = Robolectric.buildActivity(UniHostActivity.class).setup().get();
        UTSAndroid.setUniActivity(activity);
        // Registers CalendarProviderStandIn for the com.android.calendar authority, so the
        // plug-in's calendar queries and inserts go to it.
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
        ContentValues calendar = new ContentValues();
        // Adds one calendar row with selected set to 1 before any event is added.
        calendar.put("selected", 1);
        activity.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), calendar);

        // aqCalendar: first without permission, then with it
        checkAndRequest();
        addEvent("周会", "2025-03-01T10:00:00+08:00", "2025-03-01T11:00:00+08:00", "三楼会议室");
        shadowOf(activity.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        checkAndRequest();
        addEvent("周会", "2025-03-01T10:00:00+08:00", "2025-03-01T11:00:00+08:00", "三楼会议室");
        // The remaining calls try other inputs: a date-only start with an end that has no zone
        // offset, an empty title, and a start written as words instead of a timestamp.
        addEvent("体检", "2025-03-02", "2025-03-02T12:00", null);
        addEvent("", "2025-03-01T10:00:00Z", "2025-03-01T11:00:00Z", null);
        addEvent("周会", "下周一", "2025-03-01T11:00:00Z", null);
        // try-with-resources closes the cursor after every event row has been dumped.
        try (Cursor events = activity.getContentResolver().query(
                Uri.parse("content://com.android.calendar/events"), null, null, null, null)) {
            System.out.println("events in the calendar provider:\n" + DatabaseUtils.dumpCursorToString(events));
        }

        // limeVibrate
        uts.sdk.modules.limeVibrate.IndexKt.vibrateByJs(200);
        // Reads back, through the Robolectric shadow of the VibratorManager's default vibrator,
        // the duration of the last vibration.
        System.out.println("vibrateByJs(200): vibrated " + shadowOf(((VibratorManager) activity
                .getSystemService(Context.VIBRATOR_MANAGER_SERVICE)).getDefaultVibrator()).getMilliseconds() + " ms");

        // pelriniaAsr: TTS
        System.out.println("TtsManagerByJs");
        TtsManagerByJs tts = new TtsManagerByJs();
        tts.initEnvironmentByJs();
        // All callbacks are registered before startByJs, so none of the events it produces can be
        // missed.
        tts.onTTSStartCallBackByJs(print("onTTSStart"));
        tts.onTTSStopCallBackByJs(print("onTTSStop"));
        tts.onTTSErrorCallBackByJs(print("onTTSError"));
        tts.onTTSSentenceStartCallBackByJs(print("onTTSSentenceStart"));
        tts.onTTSSentenceEndCallBackByJs(print("onTTSSentenceEnd"));
        tts.onTTSResponseCallBackByJs(print("onTTSResponse"));
        tts.onTTSStartPlayAudioCallBackByJs(print("onTTSStartPlayAudio"));
        tts.onTTSFinishPlayAudioCallBackByJs(print("onTTSFinishPlayAudio"));
        tts.startByJs("你好，请介绍一下你自己。");
        // Runs the main-looper tasks queued by the TTS calls, so their callbacks print before stop
        // and before destroy.
        shadowOf(Looper.getMainLooper()).idle();
        tts.stopByJs();
        tts.destroyByJs();
        shadowOf(Looper.getMainLooper()).idle();

        // pelriniaCreatAI: the page (which creates an agent on the backend stand-in) is left with its
        // back icon; its own result goes back to the uni activity
        BackendStandIn backend = BackendStandIn.start();
        System.setProperty("pelrinia.backend", backend.url());
        System.out.println("openPageByJs");
        OpenPageOptionsJSONObject open = new OpenPageOptionsJSONObject();
        open.setSuccess(print("success"));
        open.setFail(print("fail"));
        open.setComplete(print("complete"));
        uts.sdk.modules.pelriniaCreatAI.IndexKt.openPageByJs(open);
        // openPageByJs starts the page for a result from the uni activity; its intent is taken
        // from the shadow.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        System.out.println("  started " + started.getComponent().getClassName());
        // The page is built from that same intent, so it sees exactly the extras the plug-in put
        // on it.
        CreateFirstActivity page = Robolectric.buildActivity(CreateFirstActivity.class, started).setup().get();
        page.findViewById(R.id.iv_back).performClick();
        // Tapping the back icon finishes the page with a cancel result, which is printed before it
        // is delivered.
        System.out.println("  the page returned " + shadowOf(page).getResultCode() + " " + shadowOf(page).getResultIntent().getExtras());
        // Delivers the page's result to the uni activity, whose onActivityResult passes it to
        // UTSAndroid.
        shadowOf(activity).receiveResult(started, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        // The property is cleared and the server stopped at the end of the run.
        System.clearProperty("pelrinia.backend");
        backend.stop();
    }
}
