/*
 * Shows a full-screen front-camera preview while an on-screen countdown of 3, 2, 1 runs. It then
 * fades a flash overlay out and, 1.5 s later, opens TestActivity and finishes. Runnables on a
 * main-thread Handler drive the countdown, separately from the camera. The camera path runs from
 * the texture becoming available (or onResume) through openCamera, the device state callback and
 * createCameraPreviewSession, with callbacks on a background HandlerThread. A semaphore orders
 * opening, session setup and closing. onPause and onDestroy close the camera before stopping that
 * thread.
 */
package com.pelrinia.pagetest.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrinia.pagetest.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Semaphore;

public class CameraCountdownActivity extends AppCompatActivity {
    private static final String TAG = "CameraCountdownActivity";
    /**
     * Each tick fires 1000 ms after the last, so the flash starts about 3 s after onCreate.
     */
    private static final int COUNTDOWN_START = 3;
    private static final int COUNTDOWN_DELAY_MS = 1000;
    /**
     * Wait after the 300 ms fade ends, so TestActivity opens about 3000 + 300 + 1500 = 4800 ms
     * after the countdown starts.
     */
    private static final int SCREENSHOT_DISPLAY_DURATION_MS = 1500;
    private int countdownValue = COUNTDOWN_START;
    /**
     * Set by the first startCountdown and never cleared, so the countdown runs at most once per
     * activity instance.
     */
    private boolean isCountdownActive = false;
    private TextureView textureView;
    private CameraDevice cameraDevice;
    /**
     * Held from openCamera until the device's first state callback, and while onConfigured runs,
     * so closeCamera waits for an open under way and never closes a session half set up.
     */
    private final Semaphore cameraOpenCloseLock = new Semaphore(1);
    /**
     * Chosen by openCamera from the sensor's supported sizes and reused by
     * createCameraPreviewSession, so both set the same buffer size.
     */
    private Size previewSize;
    private CameraCaptureSession captureSession;
    private CaptureRequest.Builder captureRequestBuilder;
    /**
     * Posts to the main looper. It carries the countdown ticks and the delayed navigation, and
     * onDestroy clears them all at once.
     */
    private Handler mainHandler;
    /**
     * Null until onResume starts the thread, and null again after onPause stops it. Camera device
     * callbacks and the repeating preview request run on it.
     */
    private Handler backgroundHandler;
    private HandlerThread backgroundThread;
    private TextView countdownTextView;
    private View flashOverlay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fullscreen and keep the screen on
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_camera_countdown);
        this.textureView = findViewById(R.id.texture_view);
        this.countdownTextView = findViewById(R.id.countdown_text);
        this.flashOverlay = findViewById(R.id.flash_overlay);
        this.mainHandler = new Handler(getMainLooper());
        // The preview starts once the texture is ready, but the countdown below starts at once and
        // does not wait for the camera.
        this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        startCountdown();
    }

    private void startCountdown() {
        if (this.isCountdownActive) {
            return;
        }
        this.isCountdownActive = true;
        this.countdownValue = COUNTDOWN_START;
        updateCountdownDisplay();
        // The first decrement comes one second after 3 is shown.
        this.mainHandler.postDelayed(this.countdownRunnable, COUNTDOWN_DELAY_MS);
    }

    private void updateCountdownDisplay() {
        if (this.countdownTextView != null) {
            this.countdownTextView.setText("倒计时: " + this.countdownValue);
            this.countdownTextView.setVisibility(View.VISIBLE);
        }
    }

    private final TextureView.SurfaceTextureListener surfaceTextureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
            openCamera();
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };
    private final Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            // Trace from 3: tick one shows 2, tick two shows 1, and tick three reaches 0, which
            // hides the text instead of showing 0.
            countdownValue--;
            if (countdownValue > 0) {
                updateCountdownDisplay();
                mainHandler.postDelayed(this, COUNTDOWN_DELAY_MS);
            } else {
                countdownTextView.setVisibility(View.GONE);
                performScreenshotEffect();
            }
        }
    };

    private void performScreenshotEffect() {
        // The overlay starts fully opaque and fades to transparent over 300 ms. The end action
        // runs only if the fade is not cancelled.
        this.flashOverlay.setVisibility(View.VISIBLE);
        this.flashOverlay.setAlpha(1.0f);
        this.flashOverlay.animate().alpha(0.0f).setDuration(300L).withEndAction(new Runnable() {
            @Override
            public void run() {
                flashOverlay.setVisibility(View.GONE);
                // The preview stays visible for 1.5 s after the flash before the activity leaves.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        navigateToNextPage();
                    }
                }, SCREENSHOT_DISPLAY_DURATION_MS);
            }
        }).start();
    }

    private void navigateToNextPage() {
        Intent intent = new Intent(this, TestActivity.class);
        startActivity(intent);
        // Finishing takes this screen off the back stack, and onDestroy then closes the camera.
        finish();
    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            // The device is stored before the session is built because createCameraPreviewSession
            // reads it. The lock taken in openCamera is released only after that.
            cameraDevice = camera;
            createCameraPreviewSession();
            cameraOpenCloseLock.release();
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            // Releasing first lets a waiting closeCamera go ahead. Both failure callbacks clear
            // the field, so closeCamera and onConfigured then see no device.
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraOpenCloseLock.release();
            camera.close();
            cameraDevice = null;
            // An error also ends the activity, and onDestroy then cancels the countdown and the
            // navigation.
            finish();
        }
    };

    private void openCamera() {
        CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
        try {
            // Returns silently if there is no front camera, no stream map or no SurfaceTexture
            // sizes. The preview then stays empty while the countdown still runs.
            String cameraId = getFrontCameraId(manager);
            if (cameraId == null) {
                return;
            }
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (map == null) {
                return;
            }
            Size[] previewSizes = map.getOutputSizes(SurfaceTexture.class);
            if (previewSizes == null || previewSizes.length == 0) {
                return;
            }
            // Width and height may be 0 before layout, so the measured sizes are the fallback.
            // chooseOptimalSize treats a remaining 0 as no constraint.
            int textureViewWidth = this.textureView.getWidth();
            int textureViewHeight = this.textureView.getHeight();
            if (textureViewWidth == 0 || textureViewHeight == 0) {
                textureViewWidth = this.textureView.getMeasuredWidth();
                textureViewHeight = this.textureView.getMeasuredHeight();
            }
            Size optimalSize = chooseOptimalSize(previewSizes, textureViewWidth, textureViewHeight);
            if (optimalSize == null) {
                optimalSize = previewSizes[0];
            }
            this.previewSize = optimalSize;
            SurfaceTexture texture = this.textureView.getSurfaceTexture();
            if (texture != null) {
                // Sets the buffer size before the device opens, so the texture already matches the
                // chosen size.
                texture.setDefaultBufferSize(optimalSize.getWidth(), optimalSize.getHeight());
            }
            // Taken here and released by the state callback on the background thread. A Semaphore
            // has no owning thread, so a release from another thread is valid.
            this.cameraOpenCloseLock.acquireUninterruptibly();
            try {
                manager.openCamera(cameraId, this.stateCallback, this.backgroundHandler);
            } catch (CameraAccessException e) {
                // Without this release, a failed open would leave the lock held and closeCamera
                // would block forever.
                this.cameraOpenCloseLock.release();
                throw e;
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first front-facing id in list order, or null when there is none or the list
     * cannot be read.
     */
    private String getFrontCameraId(CameraManager manager) {
        try {
            String[] cameraIds = manager.getCameraIdList();
            for (String id : cameraIds) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) {
                    return id;
                }
            }
            return null;
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Keeps sizes whose aspect ratio matches width:height (in integer math) and that are at least
     * as large in both dimensions, then picks the smallest area. For 1280x720, 1920x1080 passes
     * (1920*720/1280 = 1080), 1280x720 passes, and 640x480 fails (expects 360), so the result is
     * 1280x720. With no match the first choice is returned, and a non-positive width or height
     * keeps every size.
     */
    private Size chooseOptimalSize(Size[] choices, int width, int height) {
        if (choices == null || choices.length == 0) {
            return null;
        }
        List<Size> bigEnough = new ArrayList<>();
        for (Size option : choices) {
            if (width <= 0 || height <= 0) {
                bigEnough.add(option);
            } else if (option.getHeight() == (option.getWidth() * height) / width && option.getWidth() >= width && option.getHeight() >= height) {
                bigEnough.add(option);
            }
        }
        if (bigEnough.size() > 0) {
            return Collections.min(bigEnough, new CompareSizesByArea());
        }
        return choices[0];
    }

    static class CompareSizesByArea implements Comparator<Size> {
        @Override
        public int compare(Size lhs, Size rhs) {
            // The products are formed in long so large sizes cannot overflow int. signum reduces
            // the result to -1, 0 or 1.
            return Long.signum(((long) lhs.getWidth()) * lhs.getHeight() - ((long) rhs.getWidth()) * rhs.getHeight());
        }
    }

    /**
     * Runs from onOpened on the background thread, with cameraDevice set and the open lock still
     * held.
     */
    private void createCameraPreviewSession() {
        try {
            SurfaceTexture texture = this.textureView.getSurfaceTexture();
            if (texture == null) {
                return;
            }
            int width = this.textureView.getWidth();
            int height = this.textureView.getHeight();
            if (width == 0 || height == 0) {
                width = this.textureView.getMeasuredWidth();
                height = this.textureView.getMeasuredHeight();
            }
            if (width == 0 || height == 0) {
                // This default only survives when previewSize is null, because the block below
                // overrides it.
                width = 1920;
                height = 1080;
            }
            // The supported size that openCamera chose wins over the view's own size.
            if (this.previewSize != null) {
                width = this.previewSize.getWidth();
                height = this.previewSize.getHeight();
            }
            texture.setDefaultBufferSize(width, height);
            Surface surface = new Surface(texture);
            // Uses the preview template with the texture surface as its only target. The same
            // surface is the session's only output.
            this.captureRequestBuilder = this.cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            this.captureRequestBuilder.addTarget(surface);
            // With a null handler, the session callbacks arrive on the calling thread's looper,
            // which here is the camera background thread.
            this.cameraDevice.createCaptureSession(Arrays.asList(surface), new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession session) {
                    // Blocks while closeCamera holds the lock. If the device was closed in the
                    // meantime it reads as null, and the session is left unused.
                    cameraOpenCloseLock.acquireUninterruptibly();
                    if (cameraDevice == null) {
                        cameraOpenCloseLock.release();
                        return;
                    }
                    captureSession = session;
                    try {
                        // Continuous autofocus and auto-flash exposure are set once. The repeating
                        // request keeps frames streaming until the session closes.
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        captureRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
                        CaptureRequest request = captureRequestBuilder.build();
                        captureSession.setRepeatingRequest(request, null, backgroundHandler);
                    } catch (CameraAccessException e) {
                        e.printStackTrace();
                    }
                    cameraOpenCloseLock.release();
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession session) {
                }
            }, null);
        } catch (CameraAccessException e) {
            e.printStackTrace();
        }
    }

    private void startBackgroundThread() {
        this.backgroundThread = new HandlerThread("CameraBackground");
        this.backgroundThread.start();
        this.backgroundHandler = new Handler(this.backgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (this.backgroundThread != null) {
            // quitSafely lets messages already due run before the looper stops, and join then
            // waits for the thread to end. If the join is interrupted, both fields keep their old
            // values.
            this.backgroundThread.quitSafely();
            try {
                this.backgroundThread.join();
                this.backgroundThread = null;
                this.backgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The thread must exist before openCamera, since the device callbacks are posted to its
        // handler.
        startBackgroundThread();
        if (this.textureView.isAvailable()) {
            openCamera();
        } else {
            this.textureView.setSurfaceTextureListener(this.surfaceTextureListener);
        }
    }

    @Override
    protected void onPause() {
        // The camera is closed first, while the background handler that receives its callbacks is
        // still running.
        closeCamera();
        stopBackgroundThread();
        super.onPause();
    }

    private void closeCamera() {
        // Waits for an open under way, so the device it delivers is closed too.
        this.cameraOpenCloseLock.acquireUninterruptibly();
        // The session is closed before its device. Both fields are set to null so a later
        // onConfigured or a repeated close finds nothing to use.
        if (this.captureSession != null) {
            this.captureSession.close();
            this.captureSession = null;
        }
        if (this.cameraDevice != null) {
            this.cameraDevice.close();
            this.cameraDevice = null;
        }
        this.cameraOpenCloseLock.release();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Leaving during the countdown or the flash: TestActivity does not open.
        this.mainHandler.removeCallbacksAndMessages(null);
        // Cancelling the fade means its end action, which would post the navigation, never runs.
        this.flashOverlay.animate().cancel();
        // After a normal onPause, the camera fields and thread are already null, so these calls
        // find nothing left to close.
        closeCamera();
        stopBackgroundThread();
    }
}
