/*
 * Exercises CreateFirstActivity against a BackendStandIn server whose URL is published as the
 * pelrinia.backend system property, with a new server for each test. The tests cover how intent
 * extras reach the AppDataManager singleton, agent creation and question loading, the permission
 * dialog leading to CameraActivity, the two ways of cancelling, and how CameraActivity's result is
 * passed back. Each exit both sets the activity result and stores a JSON summary in private shared
 * preferences, which storedResult reads back.
 */
package com.pelrinia.pagetest.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.Wait;
import com.pelrinia.pagetest.data.AppDataManager;

import backend.BackendStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The intro screen against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CreateFirstActivityTest {

    /**
     * The JSON that both cancel paths, the back key and the back icon, must leave in shared
     * preferences.
     */
    private static final String CANCELLED = "{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}";
    private BackendStandIn backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // The property is cleared in tearDown so that later tests do not see the URL of a stopped
        // server.
        System.setProperty("pelrinia.backend", backend.url());
    }

    @After
    public void tearDown() {
        System.clearProperty("pelrinia.backend");
        backend.stop();
    }

    /**
     * setup() takes the activity through create, start, resume and visible before the test touches
     * it.
     */
    private CreateFirstActivity open(Intent intent) {
        return Robolectric.buildActivity(CreateFirstActivity.class, intent).setup().get();
    }

    private CreateFirstActivity open() {
        return open(new Intent(app, CreateFirstActivity.class));
    }

    /**
     * Reads the "activity_result" entry of the private "pelrinia_apge_result" preferences; null
     * when nothing has been stored.
     */
    private static String storedResult(Activity activity) {
        return activity.getSharedPreferences("pelrinia_apge_result", Activity.MODE_PRIVATE)
                .getString("activity_result", null);
    }

    /**
     * Clicks a button inside the most recently shown dialog, which is how the permission dialog's
     * buttons are reached.
     */
    private static void tap(int buttonId) {
        ShadowDialog.getLatestDialog().findViewById(buttonId).performClick();
    }

    /** Grants the permissions and taps through the dialog; returns the button. */
    public static TextView makeReady(CreateFirstActivity activity) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        TextView button = activity.findViewById(R.id.tv_btn);
        button.performClick();
        tap(R.id.btn_positive);
        return button;
    }

    @Test
    public void storesExtrasCreatesAgentAndLoadsQuestions() {
        AppDataManager data = AppDataManager.getInstance();
        // AppDataManager is a singleton shared across tests, so both fields are cleared here;
        // otherwise the wait below could pass on values left over from an earlier run.
        data.setAgentId(null);
        data.setQuestionItems(null);
        open(new Intent(app, CreateFirstActivity.class).putExtra("user_id", 42L)
                .putExtra("secretKey", "k42").putExtra("isCreatAI", false));
        assertEquals(Long.valueOf(42), data.getUserId());
        assertEquals("k42", data.getSecretKey());
        assertFalse(data.isCreatAI());
        // Agent creation and question loading finish asynchronously, so the test waits until both
        // have reached the singleton.
        Wait.until(() -> data.getAgentId() != null && data.getQuestionItems() != null);
        // backend.agents() is keyed by agent id, which lets the test read back the request the
        // activity actually sent.
        JsonObject agent = backend.agents().get(data.getAgentId());
        assertEquals(42, agent.get("userId").getAsInt());
        assertEquals("用户42智能体", agent.get("agentName").getAsString());
        assertEquals("image", data.getQuestionItems().get(0).getQuestionType());

        // without extras: the defaults
        open();
        // Opened without extras, the activity falls back to user 3573, secret key "secretKey" and
        // creatAI true.
        assertEquals(Long.valueOf(3573), data.getUserId());
        assertEquals("secretKey", data.getSecretKey());
        assertTrue(data.isCreatAI());
        // The same server keeps the first agent, so a second creation brings the count to 2.
        Wait.until(() -> backend.agents().size() == 2);
        assertTrue(backend.agents().values().stream().anyMatch(a -> a.get("userId").getAsInt() == 3573));
    }

    @Test
    public void permissionDialogLeadsToCamera() {
        CreateFirstActivity activity = open();
        TextView button = activity.findViewById(R.id.tv_btn);
        button.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("应用需要获取相机、相册、录音权限以提供完整功能",
                ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());
        // Declining closes the dialog and shows a toast, and the permissions stay ungranted.
        tap(R.id.btn_negative);
        assertFalse(dialog.isShowing());
        assertEquals("需要权限才能继续使用应用功能", ShadowToast.getTextOfLatestToast());

        makeReady(activity);
        // After the grant the button label changes and the permission tip is hidden; the next
        // click starts CameraActivity for a result.
        assertEquals("我准备好了", button.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.tv_permission_tip).getVisibility());
        button.performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(CameraActivity.class.getName(), started.intent.getComponent().getClassName());
    }

    @Test
    public void deniedPermissionsAreNamed() {
        CreateFirstActivity activity = open();
        // Request code 1001 with both permissions denied: the toast lists the denied ones in
        // request order, joined by ", ", and the button keeps its start label.
        activity.onRequestPermissionsResult(1001,
                new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(ShadowToast.showedToast("请授予以下权限以使用完整功能：相机, 录音"));
        assertEquals("开始创建", ((TextView) activity.findViewById(R.id.tv_btn)).getText().toString());
    }

    @Test
    public void backAndBackIconCancel() {
        CreateFirstActivity byKey = open();
        byKey.onBackPressed();
        CreateFirstActivity byIcon = open();
        byIcon.findViewById(R.id.iv_back).performClick();
        // Both cancel paths must give the same outcome: finishing, RESULT_CANCELED, fixed result
        // extras and the same stored JSON.
        for (CreateFirstActivity activity : new CreateFirstActivity[]{byKey, byIcon}) {
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            Intent result = shadowOf(activity).getResultIntent();
            assertEquals("user_cancelled", result.getStringExtra("result_data"));
            assertEquals("cancelled", result.getStringExtra("exit_type"));
            assertEquals(CANCELLED, storedResult(activity));
        }
    }

    @Test
    public void cameraResultIsPassedBack() {
        CreateFirstActivity activity = open();
        makeReady(activity).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        // A RESULT_OK from CameraActivity is forwarded with its result_data and exit_type
        // unchanged, and the stored JSON records success with the same data.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK,
                new Intent().putExtra("result_data", "done").putExtra("exit_type", "completed"));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("done", shadowOf(activity).getResultIntent().getStringExtra("result_data"));
        assertEquals("completed", shadowOf(activity).getResultIntent().getStringExtra("exit_type"));
        assertEquals("{\"success\":true,\"data\":\"done\",\"exitType\":\"completed\"}", storedResult(activity));

        CreateFirstActivity cancelled = open();
        makeReady(cancelled).performClick();
        // A cancelled result with no data still yields exit_type "cancelled", but the stored error
        // text differs from the one the back key stores.
        shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertEquals("cancelled", shadowOf(cancelled).getResultIntent().getStringExtra("exit_type"));
        assertEquals("{\"success\":false,\"error\":\"用户取消或操作失败\",\"exitType\":\"cancelled\"}",
                storedResult(cancelled));
    }
}
