/*
 * Drives CameraActivity's face capture under FrontCamera's shadows, against a local BackendStandIn
 * server. setUp seeds AppDataManager with user 7, agent 1000 and secret key "SK-7", and grants the
 * camera permission. A test opens the screen with the creatAI flag set, advances the looper in 100
 * ms steps until the screen reaches a state, then checks the upload, the saved FAQ, the ringing
 * call view and the result passed back. tearDown destroys every opened screen and waits for
 * CameraX's provider to finish shutting down before the server stops.
 */
package com.pelrinia.pagetest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.VibratorManager;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.gson.JsonObject;
import com.pelrinia.pagetest.FrontCamera;
import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.Wait;
import com.pelrinia.pagetest.data.AppDataManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FrontCamera.Sensor.class, FrontCamera.Frame.class, FrontCamera.Display.class})
public class CameraActivityTest {
    // The hint tv_tap shows before any face check result replaces it.
    private static final String START_HINT = "请正对镜头\n即将开始采集您的面部信息";
    private BackendStandIn backend;
    // Every screen opened by open(), in order, for tearDown to destroy.
    private final List<ActivityController<CameraActivity>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        System.setProperty("pelrinia.backend", backend.url());
        FrontCamera.install();
        AppDataManager data = AppDataManager.getInstance();
        data.setUserId(7L);
        data.setAgentId(1000L);
        data.setSecretKey("SK-7");
        // ShadowMediaPlayer's MediaInfo takes a duration and a preparation delay: every player
        // reports 3000 ms and is prepared at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        // CameraX and the screens' network flows outlive a test unless they are ended here
        opened.forEach(ActivityController::destroy);
        // shutdown() returns a future; Wait keeps idling the main looper until it completes.
        Wait.until(ProcessCameraProvider.shutdown()::isDone);
        backend.stop();
        System.clearProperty("pelrinia.backend");
    }

    private CameraActivity open(boolean creatAI) {
        // The flag decides where the flow goes after capture: as the tests show, true leads to the
        // ringing call and AgentActivity, false straight to LoadingActivity.
        AppDataManager.getInstance().setCreatAI(creatAI);
        opened.add(Robolectric.buildActivity(CameraActivity.class).setup());
        return opened.get(opened.size() - 1).get();
    }

    /** Lets the camera run (its frames come every 100 ms of the looper clock) until the condition holds. */
    private static void runUntil(BooleanSupplier condition) {
        Wait.until(() -> {
            // Each poll advances the clock by one frame interval, so a state that needs n frames
            // takes n polls; Wait's 15 s real-time limit bounds the whole run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    // Waits until the answer button is enabled by the ringing view, answers, and returns the
    // activity it started for result.
    private static IntentForResult ringAndAnswer(CameraActivity a) {
        runUntil(() -> a.findViewById(R.id.tv_answer).isEnabled());
        a.findViewById(R.id.tv_answer).performClick();
        return shadowOf(a).getNextStartedActivityForResult();
    }

    private static String savedResult(Activity a) {
        return a.getSharedPreferences("pelrinia_apge_result", Context.MODE_PRIVATE).getString("activity_result", null);
    }

    @Test
    public void faceFrameIsUploadedSavedAndRings() throws Exception {
        CameraActivity a = open(true);
        // 3900 ms of looper time plus a real second for network threads still leaves nothing
        // uploaded and the start hint in place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(backend.uploads().isEmpty());
        assertEquals(START_HINT, text(a, R.id.tv_tap));

        runUntil(() -> a.findViewById(R.id.tv_answer).isEnabled());
        JsonObject faq = backend.faqs().get(0);
        assertEquals(7, faq.get("userId").getAsLong());
        assertEquals(1000, faq.get("agentId").getAsLong());
        String url = faq.get("answerContent").getAsString();
        // The file name is the URL's last segment; the server keeps the uploaded bytes under that
        // name.
        String name = url.substring(url.lastIndexOf('/') + 1);
        assertTrue(name.endsWith(".webp") && backend.uploads().get(name).length > 0);
        // 0 is View.VISIBLE, so the preview card must be hidden or gone once the call rings.
        assertNotEquals(0, a.findViewById(R.id.card_preview).getVisibility());
        assertEquals("SK-7", text(a, R.id.tv_code));
        // The ring player is read from the screen's private field through reflection.
        MediaPlayer ring = ReflectionHelpers.getField(a, "mediaPlayer");
        assertTrue(ring.isPlaying());
        assertTrue(shadowOf(a.getSystemService(VibratorManager.class).getDefaultVibrator()).isVibrating());

        // A non-zero ring volume lets the unmuted player show a left volume above 0.
        a.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        a.findViewById(R.id.iv_voice).performClick();
        // The first tap on iv_voice mutes the player; the second restores the volume.
        assertEquals(0f, shadowOf(ring).getLeftVolume(), 0);
        a.findViewById(R.id.iv_voice).performClick();
        assertTrue(shadowOf(ring).getLeftVolume() > 0);
        a.findViewById(R.id.tv_copy).performClick();
        ClipboardManager clipboard = a.getSystemService(ClipboardManager.class);
        assertEquals("SK-7", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Answering stops the ring and starts AgentActivity for result.
        a.findViewById(R.id.tv_answer).performClick();
        IntentForResult agent = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(AgentActivity.class.getName(), agent.intent.getComponent().getClassName());
        assertFalse(ring.isPlaying());
        // The screen relays the result: result_data and exit_type are copied, the success JSON is
        // saved, and the screen finishes.
        shadowOf(a).receiveResult(agent.intent, Activity.RESULT_OK,
                new Intent().putExtra("result_data", "done").putExtra("exit_type", "completed"));
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("done", shadowOf(a).getResultIntent().getStringExtra("result_data"));
        assertEquals("completed", shadowOf(a).getResultIntent().getStringExtra("exit_type"));
        assertEquals("{\"success\":true,\"data\":\"done\",\"exitType\":\"completed\"}", savedResult(a));
        assertTrue(a.isFinishing());
    }

    @Test
    public void withoutCreatAiLoadingEndsTheFlow() {
        CameraActivity a = open(false);
        // Without creatAI, one FAQ is saved, LoadingActivity is started with request code 4001,
        // and the camera screen finishes itself.
        runUntil(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
        IntentForResult next = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(LoadingActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(4001, next.requestCode);
        assertEquals(1, backend.faqs().size());
        assertTrue(a.isFinishing());

        // LoadingActivity sets its OK result as soon as it is created, but finishes only after 2 s
        // of looper time.
        LoadingActivity loading = Robolectric.buildActivity(LoadingActivity.class, next.intent).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(loading).getResultCode());
        assertEquals("created", shadowOf(loading).getResultIntent().getStringExtra("result_data"));
        assertEquals("completed", shadowOf(loading).getResultIntent().getStringExtra("exit_type"));
        assertFalse(loading.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(loading.isFinishing());
    }

    @Test
    public void cameraPermissionDeniedFinishes() {
        // With the permission denied, opening the screen only requests it; the test delivers the
        // denial by hand, which shows a toast and finishes the screen.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraActivity a = open(true);
        assertEquals(Manifest.permission.CAMERA, shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
        a.onRequestPermissionsResult(shadowOf(a).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("需要相机权限才能使用", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    /** A face service that says whether faces are complete, and an upload target that fails. */
    private static HttpServer faceService(boolean complete, AtomicInteger checks) throws Exception {
        // Port 0 lets the system choose one; base is built after create so it carries the real
        // port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath(), body;
            // Completeness checks are counted and answered with the given flag. presigned-url
            // hands out an upload address at /broken, and every other path gets "full".
            if (path.endsWith("check-completeness")) {
                checks.incrementAndGet();
                body = "{\"code\":200,\"data\":{\"is_complete\":" + complete + ",\"message\":\"请露出完整面部\"}}";
            } else if (path.endsWith("presigned-url")) {
                body = "{\"code\":0,\"data\":{\"uploadUrl\":\"" + base + "/broken\",\"url\":\"" + base + "/f.webp\"}}";
            } else {
                body = "full";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only /broken answers 500, so getting the upload address succeeds and the upload
            // itself fails.
            exchange.sendResponseHeaders(path.equals("/broken") ? 500 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Repoints the screens at this server instead of the one setUp started.
        System.setProperty("pelrinia.backend", base);
        return server;
    }

    @Test
    public void incompleteFaceShowsMessageAndUploadFailureRestartsDetection() throws Exception {
        AtomicInteger checks = new AtomicInteger();
        HttpServer server = faceService(false, checks);
        CameraActivity a = open(true);
        // An incomplete face shows the service's message in tv_tap.
        runUntil(() -> "请露出完整面部".equals(text(a, R.id.tv_tap)));
        server.stop(0);

        AtomicInteger checksAfterFailure = new AtomicInteger();
        server = faceService(true, checksAfterFailure);
        CameraActivity b = open(true);
        // With a complete face the upload fails, and a second completeness check shows detection
        // started over; the answer button never got enabled.
        runUntil(() -> checksAfterFailure.get() >= 2);
        assertFalse(b.findViewById(R.id.tv_answer).isEnabled());
        server.stop(0);
    }

    @Test
    public void cancelledResultsArePassedBack() {
        CameraActivity a = open(true);
        IntentForResult agent = ringAndAnswer(a);
        // RESULT_CANCELED without data gives exit_type "cancelled" and the error JSON for a
        // cancelled or failed step.
        shadowOf(a).receiveResult(agent.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals("cancelled", shadowOf(a).getResultIntent().getStringExtra("exit_type"));
        assertEquals("{\"success\":false,\"error\":\"用户取消或操作失败\",\"exitType\":\"cancelled\"}", savedResult(a));

        CameraActivity b = open(true);
        // The back icon and the system back both cancel with "user_cancelled" and the cancelled
        // JSON, checked for both screens in the loop.
        b.findViewById(R.id.iv_back).performClick();
        CameraActivity c = open(true);
        c.onBackPressed();
        for (CameraActivity left : new CameraActivity[]{b, c}) {
            assertEquals(Activity.RESULT_CANCELED, shadowOf(left).getResultCode());
            assertEquals("user_cancelled", shadowOf(left).getResultIntent().getStringExtra("result_data"));
            assertEquals("cancelled", shadowOf(left).getResultIntent().getStringExtra("exit_type"));
            assertEquals("{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}", savedResult(left));
            assertTrue(left.isFinishing());
        }
    }
}
