package com.pelrinia.pagetest;

import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import backend.BackendStandIn;

/**
 * The start command (see README): runs the app under Robolectric, its host here, against the
 * backend stand-in. -Dactivity names a manifest activity (default: the launcher), -Dextras gives
 * its extras as name=value pairs (name:long=1, name:boolean=true, else a string), comma-separated.
 * Prints the visible views with their texts and saves target/screen-NAME.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStandIn backend = BackendStandIn.start();
        System.setProperty("pelrinia.backend", backend.url());
        String name = System.getProperty("activity", "MainActivity");
        Class<?> cls;
        try {
            cls = Class.forName(name.contains(".") ? name : "com.pelrinia.pagetest." + name);
        } catch (ClassNotFoundException e) {
            cls = Class.forName("com.pelrinia.pagetest.ui." + name);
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
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) cls, intent).setup().get();
        long shown = System.currentTimeMillis() + 3000;
        Wait.until(() -> System.currentTimeMillis() > shown);
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap)); // a first frame starts the cross-fades, a second ends them
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("== " + cls.getSimpleName() + " shows:");
        print(root, "");
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen-" + cls.getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== saved " + png.getAbsolutePath());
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
