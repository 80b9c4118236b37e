package com.pelrinia.pagetest;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendStandIn;

import com.bytedance.speech.speechengine.SpeechEngine;
import com.pelrinia.pagetest.data.AppDataManager;
import com.pelrinia.pagetest.ui.CreateFirstActivity;

/**
 * The start command (see README): runs the app under Robolectric, its host here, against the
 * backend stand-in and the stand-in front camera, as a user who allowed the camera and the
 * microphone. -Dactivity names a manifest activity (default: the launcher), -Dextras gives its
 * extras as name=value pairs (name:long=1, name:boolean=true, else a string), comma-separated,
 * -Dseconds lets the screen run that long on its clock, -Dsay gives what the user says into the
 * microphone, one answer a turn, separated by |. A screen of ui/ opens after the intro screen
 * (CreateFirstActivity, given the same extras) has filled AppDataManager. Prints the visible views with their
 * texts and the screen that the flow opened next, and saves target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {FrontCamera.Sensor.class, FrontCamera.Frame.class, FrontCamera.Display.class,
        FrontCamera.Device.class})
public class StartApp {
    private static final String NAME = System.getProperty("activity", "MainActivity");

    @Test
    public void start() throws Exception {
        if (!NAME.endsWith("CameraActivity")) run();
    }

    /** CameraActivity's frames get through YuvImage and BitmapFactory only in the legacy mode. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.LEGACY)
    public void startCamera() throws Exception {
        if (NAME.endsWith("CameraActivity")) run();
    }

    private void run() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        System.setProperty("pelrinia.backend", backend.url());
        FrontCamera.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Class<?> cls;
        try {
            cls = Class.forName(NAME.contains(".") ? NAME : "com.pelrinia.pagetest." + NAME);
        } catch (ClassNotFoundException e) {
            cls = Class.forName("com.pelrinia.pagetest.ui." + NAME);
        }
        Intent intent = new Intent();
        for (String pair : System.getProperty("extras", "").split(",")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            String[] key = kv[0].split(":");
            String type = key.length > 1 ? key[1] : "string";
            if (type.equals("long")) intent.putExtra(key[0], Long.parseLong(kv[1]));
            else if (type.equals("boolean")) intent.putExtra(key[0], Boolean.parseBoolean(kv[1]));
            else intent.putExtra(key[0], kv[1]);
        }
        if (cls.getName().contains(".ui.") && cls != CreateFirstActivity.class) {
            // the intro screen fills AppDataManager (user, agent, questions) as in the app's flow
            Robolectric.buildActivity(CreateFirstActivity.class, intent).setup();
            Wait.until(() -> AppDataManager.getInstance().getAgentId() != null
                    && !AppDataManager.getInstance().getQuestionItems().isEmpty());
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        long shown = System.currentTimeMillis() + 3000;
        Wait.until(() -> System.currentTimeMillis() > shown);
        List<String> words = new ArrayList<>(Arrays.asList(System.getProperty("say", "").split("\\|")));
        words.remove("");
        for (long ms = 0; ms < 1000 * Long.getLong("seconds", 0); ms += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20); // lets replies from the network threads arrive
            if (!words.isEmpty() && SpeechEngine.speak(words.get(0))) {
                System.out.println("== user says: " + words.remove(0));
            }
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // a first frame starts the cross-fades, a second ends them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + cls.getSimpleName() + " shows:");
        print(root, "");
        Intent next = shadowOf(activity).peekNextStartedActivity();
        System.out.println("== then opened: " + (next == null ? "nothing" : next.getComponent().getShortClassName()));
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
        AppDataManager data = AppDataManager.getInstance();
        System.out.println("== AppDataManager: userId " + data.getUserId() + ", secretKey " + data.getSecretKey()
                + ", creatAI " + data.isCreatAI() + ", agentId " + data.getAgentId() + ", questions "
                + data.getQuestionItems().size());
        System.out.println("== backend keeps: agents " + backend.agents() + ", FAQs " + backend.faqs()
                + ", uploads " + backend.uploads().keySet());
        backend.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String id = view.getId() > 0 ? safeName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
                : view instanceof ImageView && ((ImageView) view).getDrawable() != null ? " [image]" : "";
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ");
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            return "";
        }
    }
}
