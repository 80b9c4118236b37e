/*
 * Drives AgentActivity's voice interview end to end against a local BackendStandIn server. setUp
 * points the "pelrinia.backend" property at that server and seeds AppDataManager with user 7,
 * agent 99 and four question items, the first an opening entry. Each test opens the screen through
 * open() and speaks with SpeechEngine. It waits with Wait.until for the server to record FAQs,
 * then advances the main looper's clock so the screen moves to the next question. The tests then
 * read views, the subtitles dialog, the activity started for result and the result saved in shared
 * preferences.
 */
package com.pelrinia.pagetest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.example.net.entity.QuestionItem;
import com.google.gson.JsonObject;
import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.Wait;
import com.pelrinia.pagetest.data.AppDataManager;

import backend.BackendStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The voice interview, spoken through the speech stand-in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AgentActivityTest {

    /**
     * The questions at indexes 1 to 3 of the seeded list; assertions compare tv_talk against them,
     * so they must match what setUp passes to questions().
     */
    private static final String Q1 = "你叫什么名字？", Q2 = "你平时喜欢做什么？", Q3 = "请用一句话介绍你自己。";
    private BackendStandIn backend;
    /**
     * Every controller built by open(); a test that removes one destroys it itself, and tearDown
     * destroys the rest.
     */
    private final List<ActivityController<AgentActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        System.setProperty("pelrinia.backend", backend.url());
        AppDataManager data = AppDataManager.getInstance();
        // Assertions later expect 7 as the FAQ's userId and 99 as its agentId.
        data.setUserId(7L);
        data.setAgentId(99L);
        // questions() gives each item its list index as id, so Q1 to Q3 carry ids 1 to 3, the
        // faqId values the tests expect.
        questions("开场", Q1, Q2, Q3);
    }

    @After
    public void tearDown() {
        // Screens are destroyed before the server stops.
        opened.forEach(ActivityController::destroy);
        // The address of the stopped server is removed from the system properties.
        System.clearProperty("pelrinia.backend");
        backend.stop();
    }

    /**
     * Replaces AppDataManager's whole question list; ids are zero-based positions, so
     * questions("a", "b") yields ids 0 and 1.
     */
    private static void questions(String... texts) {
        List<QuestionItem> items = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            QuestionItem item = new QuestionItem();
            item.setId(i);
            item.setQuestionContent(texts[i]);
            items.add(item);
        }
        AppDataManager.getInstance().setQuestionItems(items);
    }

    private AgentActivity open() {
        // setup() runs create, start and resume; the idle after it runs what the screen posted
        // meanwhile, so the first question is already in tv_talk when open() returns.
        ActivityController<AgentActivity> controller = Robolectric.buildActivity(AgentActivity.class).setup();
        opened.add(controller);
        idle();
        return controller.get();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(long ms) {
        // Moves the looper's clock forward and runs the delayed callbacks due in that span,
        // without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String status(Activity activity) {
        return text(activity, R.id.tv_status);
    }

    /** The subtitles dialog's lines on one side: START for the AI, END for the user. */
    @SuppressWarnings("unchecked")
    private static List<String> subtitles(Activity activity, int gravity) {
        // Each call opens the dialog with iv_text and closes it with btnClose, so subtitles() can
        // be called several times in one test; assertFalse confirms the close worked.
        activity.findViewById(R.id.iv_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView list = dialog.findViewById(R.id.recyclerView);
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A fresh holder is bound for each position, so every item is read without a layout
            // pass; viewType 0 is passed for all of them. The side of a line is read from its
            // subtitleText LayoutParams gravity.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            TextView line = holder.itemView.findViewById(R.id.subtitleText);
            if (((LinearLayout.LayoutParams) line.getLayoutParams()).gravity == gravity) {
                lines.add(line.getText().toString());
            }
        }
        dialog.findViewById(R.id.btnClose).performClick();
        assertFalse(dialog.isShowing());
        return lines;
    }

    private static String stored(Activity activity) {
        // The screen saves its outcome as a JSON string under "activity_result"; null means
        // nothing was saved.
        return activity.getSharedPreferences("pelrinia_apge_result", Activity.MODE_PRIVATE)
                .getString("activity_result", null);
    }

    @Test
    public void wholeInterviewEndsInLoadingAndPassesItsResultBack() {
        AgentActivity activity = open();
        assertEquals(Q1, text(activity, R.id.tv_talk));
        assertEquals("用户正在说话", status(activity));

        // The answer is spoken with the question echoed in front; only the part after it must
        // reach answerContent.
        SpeechEngine.speak("你叫什么名字？我叫小明");
        // The FAQ is posted from a network thread, so the test polls the server's record rather
        // than idling once.
        Wait.until(() -> backend.faqs().size() == 1);
        JsonObject faq = backend.faqs().get(0);
        assertEquals(1, faq.get("faqId").getAsInt());
        assertEquals(99, faq.get("agentId").getAsInt());
        assertEquals(7, faq.get("userId").getAsInt());
        assertEquals("我叫小明", faq.get("answerContent").getAsString());
        String reply = faq.get("remark").getAsString();
        // The remark holds the chat reply, which repeats the user's answer.
        assertTrue(reply, reply.contains("我叫小明"));
        // One second of looper time lets the screen move on after the reply, so Q2 is in tv_talk.
        idleFor(1000);
        assertEquals(Q2, text(activity, R.id.tv_talk));
        assertEquals("用户正在说话", status(activity));

        SpeechEngine.speak("我喜欢画画");
        Wait.until(() -> backend.faqs().size() == 2);
        assertEquals(2, backend.faqs().get(1).get("faqId").getAsInt());
        idleFor(1000);
        assertEquals(Q3, text(activity, R.id.tv_talk));

        // The last answer is not sent to the chat: its recording is uploaded and saved as the FAQ.
        idleFor(2000);
        // The third answer comes after 2 s of looper time; unlike the others, its recording is
        // uploaded.
        SpeechEngine.speak("我是小明，喜欢画画");
        idle();
        idleFor(1000);
        // LoadingActivity is started for result from a callback, so the test waits until a started
        // activity is recorded.
        Wait.until(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult loading = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LoadingActivity.class.getName(), loading.intent.getComponent().getClassName());
        assertEquals(4001, loading.requestCode);
        assertEquals(1, backend.uploads().size());
        Map.Entry<String, byte[]> wav = backend.uploads().entrySet().iterator().next();
        assertTrue(wav.getKey().endsWith(".wav"));
        assertEquals("RIFF", new String(wav.getValue(), 0, 4));
        // 44 bytes is the size of a canonical WAV header; the data after it must be at least 64000
        // bytes.
        assertTrue(wav.getValue().length >= 44 + 2 * 32000);
        JsonObject last = backend.faqs().get(2);
        assertEquals(3, last.get("faqId").getAsInt());
        // The saved answer is the upload's URL on the server, built as url() + "/files/" + file
        // name.
        assertEquals(backend.url() + "/files/" + wav.getKey(), last.get("answerContent").getAsString());
        assertEquals("", last.get("remark").getAsString());

        // The subtitles list the conversation: the AI on the left, the user on the right.
        assertEquals(Arrays.asList(Q1, reply, Q2, backend.faqs().get(1).get("remark").getAsString(), Q3),
                subtitles(activity, Gravity.START));
        // The user's side holds the answers as kept: the first one without its echoed question.
        assertEquals(Arrays.asList("我叫小明", "我喜欢画画", "我是小明，喜欢画画"), subtitles(activity, Gravity.END));

        // Feeding LoadingActivity's OK result back makes the screen finish with RESULT_OK and
        // exit_type "completed", and save the success JSON with the returned data.
        shadowOf(activity).receiveResult(loading.intent, Activity.RESULT_OK, new Intent().putExtra("result_data", "created"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("completed", shadowOf(activity).getResultIntent().getStringExtra("exit_type"));
        assertEquals("{\"success\":true,\"data\":\"created\",\"exitType\":\"completed\"}", stored(activity));
    }

    @Test
    public void eachTurnTakesOneFilteredAnswer() {
        // This test walks one turn after another through the filters applied to what the user
        // says.
        AgentActivity activity = open();
        // Mic closed: nothing is heard; reopened: listening again.
        activity.findViewById(R.id.iv_mic).performClick();
        // With the microphone switched off, spoken text never reaches tv_user_talk, which stays
        // GONE.
        SpeechEngine.speak("我叫小明");
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_user_talk).getVisibility());
        activity.findViewById(R.id.iv_mic).performClick();
        idle();

        // Question echoed at the start; the partial text stable for 500 ms is the answer, the final one is not.
        SpeechEngine.speak("你叫什么名字？我叫小明", 800);
        idle();
        // The partial text shown right after speaking already lacks the echoed question.
        assertEquals("我叫小明", text(activity, R.id.tv_user_talk));
        // After 500 ms of unchanged partial text it is taken as the answer, so its subtitle
        // appears before the final result.
        idleFor(500);
        assertEquals(Arrays.asList("我叫小明"), subtitles(activity, Gravity.END));
        Wait.until(() -> backend.faqs().size() == 1);
        assertEquals("我叫小明", backend.faqs().get(0).get("answerContent").getAsString());
        idleFor(1000);
        assertEquals(Q2, text(activity, R.id.tv_talk));

        // Question in the middle; the final result wins over the pending partial. The reply asks again.
        SpeechEngine.speak("嗯你平时喜欢做什么？");
        // 600 ms covers the 500 ms window; the kept answer is only the text before the question.
        idleFor(600);
        assertEquals(Arrays.asList("我叫小明", "嗯"), subtitles(activity, Gravity.END));
        Wait.until(() -> backend.faqs().size() == 2);
        JsonObject faq = backend.faqs().get(1);
        assertEquals(2, faq.get("faqId").getAsInt());
        assertEquals("嗯", faq.get("answerContent").getAsString());
        // The reply contains BackendStandIn.REPEAT; it replaces Q3 in tv_talk while the status
        // stays listening, so the same turn is still open.
        assertTrue(faq.get("remark").getAsString().contains(BackendStandIn.REPEAT));
        idleFor(1000);
        assertEquals(faq.get("remark").getAsString(), text(activity, R.id.tv_talk));
        assertEquals("用户正在说话", status(activity));

        // Nothing but the question: no answer, and the turn goes on listening.
        SpeechEngine.speak("你平时喜欢做什么");
        // The question alone leaves nothing after filtering, so no subtitle and no FAQ are added.
        idleFor(600);
        assertEquals("用户正在说话", status(activity));
        assertEquals(Arrays.asList("我叫小明", "嗯"), subtitles(activity, Gravity.END));
        assertTrue(SpeechEngine.speak("我喜欢唱歌"));
        idle();
        Wait.until(() -> backend.faqs().size() == 3);
        assertEquals("我喜欢唱歌", backend.faqs().get(2).get("answerContent").getAsString());

        // The back icon asks first; leaving reports a cancellation.
        activity.findViewById(R.id.iv_back).performClick();
        // btn_positive keeps the screen open; btn_negative leaves it.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_positive).performClick();
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.iv_back).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_negative).performClick();
        assertTrue(activity.isFinishing());
        // Leaving reports RESULT_CANCELED with "user_cancelled" and saves the cancelled JSON.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals("user_cancelled", shadowOf(activity).getResultIntent().getStringExtra("result_data"));
        assertEquals("{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}", stored(activity));
    }

    @Test
    public void refusedSecondLaunchLeavesTheRunningInterviewAlone() {
        AgentActivity activity = open();
        // While one interview runs, a second open finishes at once.
        assertTrue(open().isFinishing());
        // Index 1 is the refused second controller; even after it is destroyed, a third open is
        // refused too, and the first screen carries on with its turns.
        opened.remove(1).destroy();
        assertTrue(open().isFinishing());

        SpeechEngine.speak("我叫小明");
        Wait.until(() -> backend.faqs().size() == 1);
        idleFor(1000);
        assertEquals(Q2, text(activity, R.id.tv_talk));
        assertEquals("用户正在说话", status(activity));
    }

    @Test
    public void failuresMoveOnAndTooFewQuestionsFinish() throws Exception {
        questions("开场");
        // With only the opening entry the list is too short, and the screen finishes at once.
        assertTrue(open().isFinishing());
        opened.remove(0).destroy();
        questions("开场", Q1, Q2, Q3);

        AgentActivity activity = open();
        // failNext makes the next recognition fail; the screen still moves on to Q2 without
        // posting a FAQ.
        SpeechEngine.failNext("连接断开");
        SpeechEngine.speak("我叫小明");
        idle();
        assertEquals(Q2, text(activity, R.id.tv_talk));

        // Port 0 takes a free port, and closing the socket at once leaves an address that refuses
        // connections, so the next FAQ post fails; the screen still reaches Q3.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("pelrinia.backend", "http://127.0.0.1:" + closed.getLocalPort());
        }
        SpeechEngine.speak("我喜欢画画");
        Wait.until(() -> Q3.equals(text(activity, R.id.tv_talk)));
        idle();
        SpeechEngine.failNext("连接断开");
        SpeechEngine.speak("我是小明");
        idle();
        // A failure on the last question finishes the screen, and no FAQ reached the server at any
        // point.
        assertTrue(activity.isFinishing());
        assertTrue(backend.faqs().isEmpty());
    }
}
