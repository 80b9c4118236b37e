/*
 * Runs the calendar module's JS-facing entry points under Robolectric, with a calendar provider
 * registered for the com.android.calendar authority. The tests pass in options objects whose
 * success, fail and complete callbacks append to two shared lists. Each test then reads those
 * lists to see which callbacks fired, in what order and with which result. addCalendar seeds
 * calendars, and permissions are granted through the application shadow, so a test that grants
 * nothing sees the denied path.
 */
package uts.sdk.modules.aqCalendar;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.WRITE_CALENDAR;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import standin.calendar.CalendarProviderStandIn;

@RunWith(RobolectricTestRunner.class)
public class CalendarModuleTest {
    /**
     * Callback names in firing order; failCode and statuses clear it before each call they check.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * The first argument of each callback, at the same index as its name in calls.
     */
    private final List<Object> results = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The module reaches the activity through UTSAndroid, so this must be set before any entry
        // point is called.
        UTSAndroid.setUniActivity(activity);
        Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
    }

    private UTSCallback js(String name) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                calls.add(name);
                results.add(args[0]);
                return null;
            }
        };
    }

    private void addCalendar(int selected) {
        ContentValues values = new ContentValues();
        // selected is the only column set; the tests use 0 and 1 to control which calendar should
        // take the event.
        values.put("selected", selected);
        activity.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), values);
    }

    private void add(String title, String start, String end) {
        AddCalendarEventOptionsJSONObject options = new AddCalendarEventOptionsJSONObject();
        options.setTitle(title);
        options.setStartDate(start);
        options.setEndDate(end);
        options.setLocation("三楼会议室");
        options.setNotes("带电脑");
        options.setSuccess(js("success"));
        options.setFail(js("fail"));
        options.setComplete(js("complete"));
        // The callbacks fire before this returns: callers read calls right after, with no looper
        // idling.
        IndexKt.addCalendarEventByJs(options);
    }

    /** Adds an event that must fail and returns its error code. */
    private int failCode(String title, String start, String end) {
        calls.clear();
        results.clear();
        add(title, start, end);
        // A failure must report exactly fail and then complete, with no success.
        assertEquals(List.of("fail", "complete"), calls);
        AddCalendarEventFail error = (AddCalendarEventFail) results.get(0);
        assertEquals("aq-calendar", error.getErrSubject());
        return error.getErrCode().intValue();
    }

    @Test
    public void addsEventToFirstSelectedCalendar() {
        shadowOf(activity.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        addCalendar(0);
        addCalendar(1);
        // The start carries +08:00 and the end carries Z, so 10:00+08:00 is 02:00Z. DTSTART must
        // then be 1740794400000 (2025-03-01T00:00Z is 1740787200000, plus 2 h), and DTEND for
        // 11:00Z must be 1740826800000, which shows each offset is applied on its own.
        add("周会", "2025-03-01T10:00:00+08:00", "2025-03-01T11:00:00Z");
        assertEquals(List.of("success", "complete"), calls);
        String eventId = ((AddCalendarEventResult) results.get(0)).getEventId();
        try (Cursor c = activity.getContentResolver().query(
                Uri.parse("content://com.android.calendar/events/" + eventId), null, null, null, null)) {
            c.moveToFirst();
            assertEquals("周会", c.getString(c.getColumnIndex(Events.TITLE)));
            assertEquals("带电脑", c.getString(c.getColumnIndex(Events.DESCRIPTION)));
            assertEquals("三楼会议室", c.getString(c.getColumnIndex(Events.EVENT_LOCATION)));
            assertEquals(1740794400000L, c.getLong(c.getColumnIndex(Events.DTSTART)));
            assertEquals(1740826800000L, c.getLong(c.getColumnIndex(Events.DTEND)));
            // Expects id 2: the second calendar inserted above, the only one with selected 1, so
            // the unselected one was passed over.
            assertEquals(2, c.getLong(c.getColumnIndex(Events.CALENDAR_ID)));
        }
    }

    @Test
    public void reportsEachErrorCode() {
        String start = "2025-03-01T10:00:00Z";
        String end = "2025-03-01T11:00:00Z";
        // No permission has been granted yet, so a valid event fails with 9010001.
        assertEquals(9010001, failCode("周会", start, end));
        assertEquals("权限被拒绝，无法访问系统日历", ((AddCalendarEventFail) results.get(0)).getErrMsg());
        // Still without permission, bad input gives 9010002, so input is checked before
        // permission: an empty title, an empty end and an unparsable start each fail this way.
        assertEquals(9010002, failCode("", start, end));
        assertEquals(9010002, failCode("周会", start, ""));
        assertEquals(9010002, failCode("周会", "明天上午", end));
        shadowOf(activity.getApplication()).grantPermissions(READ_CALENDAR, WRITE_CALENDAR);
        addCalendar(0);
        // With permission granted and only an unselected calendar present, 9010003 is reported.
        assertEquals(9010003, failCode("周会", start, end));
    }

    @Test
    public void checkAndRequestReportGrantedOnlyWithBothPermissions() {
        // READ_CALENDAR alone must count as denied for both check and request.
        shadowOf(activity.getApplication()).grantPermissions(READ_CALENDAR);
        assertEquals(List.of("denied", "denied"), statuses());
        shadowOf(activity.getApplication()).grantPermissions(WRITE_CALENDAR);
        assertEquals(List.of("granted", "granted"), statuses());
    }

    /** The statuses that check and request report, each through success and then complete. */
    private List<String> statuses() {
        calls.clear();
        results.clear();
        CheckCalendarPermissionOptionsJSONObject check = new CheckCalendarPermissionOptionsJSONObject();
        check.setSuccess(js("success"));
        check.setComplete(js("complete"));
        IndexKt.checkCalendarPermissionByJs(check);
        RequestCalendarPermissionOptionsJSONObject request = new RequestCalendarPermissionOptionsJSONObject();
        request.setSuccess(js("success"));
        request.setComplete(js("complete"));
        IndexKt.requestCalendarPermissionByJs(request);
        assertEquals(List.of("success", "complete", "success", "complete"), calls);
        // The success and complete callbacks of each call must receive equal results.
        assertEquals(results.get(0), results.get(1));
        assertEquals(results.get(2), results.get(3));
        // Index 0 holds check's success result and index 2 holds request's.
        return List.of(((CheckCalendarPermissionResult) results.get(0)).getStatus(),
                ((RequestCalendarPermissionResult) results.get(2)).getStatus());
    }
}
