/*
 * Emulates a front camera for Robolectric tests. install registers its characteristics with the
 * shadow CameraManager, and the nested shadows take over the capture session, the device, the
 * image planes and SurfaceView. Sensor produces a frame by posting a canvas to each target
 * surface. Frame builds the planes of an image from its size alone, so every frame of one size
 * shows the same picture. The loop runs on the main looper, so frames appear only as that looper's
 * clock advances, one per 100 ms.
 */
package com.pelrinia.pagetest;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.hardware.camera2.impl.CameraDeviceImpl;
import android.media.Image;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.Executor;

/**
 * The device's front camera under Robolectric. Robolectric's ShadowCameraManager and
 * ShadowCameraDeviceImpl list, open and configure the camera; what they lack is added here as
 * shadows (use them with {@code @Config(shadows = {FrontCamera.Sensor.class, FrontCamera.Frame.class,
 * FrontCamera.Display.class})}): the sensor that fills the repeating request's surfaces every 100 ms
 * (of the looper clock), the YUV planes of each frame (a light face oval on a dark ground), and the
 * display surface that SurfaceView hands out.
 */
public final class FrontCamera {
    private FrontCamera() {
    }

    /** Adds camera "1", facing front, with YUV, preview and JPEG streams of 1280x960, 640x480 and 320x240. */
    public static void install() {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics c = shadowOf(characteristics);
        c.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_FRONT);
        c.set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        c.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        c.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        // Every size comes in all three formats, so any combination of preview, YUV and JPEG sizes
        // from this list is offered.
        for (Size size : new Size[]{new Size(1280, 960), new Size(640, 480), new Size(320, 240)}) {
            // internal formats: 0x21 BLOB (JPEG), 0x22 implementation-defined (preview), 0x23 YUV_420_888
            streams.addOutputSize(0x21, size).addOutputSize(0x22, size).addOutputSize(0x23, size);
        }
        c.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
        Context context = RuntimeEnvironment.getApplication();
        // Registers the camera under the id "1"; install must run before the code under test lists
        // or opens cameras.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("1", characteristics);
    }

    /** The sensor: while a repeating request runs, each of its surfaces gets a frame every 100 ms. */
    @Implements(value = CameraCaptureSessionImpl.class, isInAndroidSdk = false)
    public static class Sensor extends ShadowCameraCaptureSessionImpl {
        /**
         * Posts on the main looper, so frame timing follows that looper's clock, not wall time.
         */
        private final Handler clock = new Handler(Looper.getMainLooper());
        private CaptureRequest repeating;

        @Implementation
        @Override
        protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback,
                Handler handler) {
            // The handler variant and the executor variant start the same loop. Neither calls the
            // callback, so no capture results are reported.
            return repeat(request);
        }

        @Implementation
        @Override
        protected int setSingleRepeatingRequest(CaptureRequest request, Executor executor,
                CameraCaptureSession.CaptureCallback callback) {
            return repeat(request);
        }

        @Implementation
        protected void stopRepeating() {
            repeating = null;
        }

        @Implementation
        @Override
        protected void close() {
            repeating = null;
            // Cleared first, so the frame loop stops at its next tick once the session is closed.
            super.close();
        }

        private int repeat(CaptureRequest request) {
            // While a loop runs, a new request only replaces the old one and posts nothing. For
            // example, two setRepeatingRequest calls in a row still give one frame per 100 ms,
            // sent to the second request's targets.
            boolean idle = repeating == null;
            repeating = request;
            if (idle) {
                clock.postDelayed(this::expose, 100);
            }
            return 1;
        }

        private void expose() {
            if (repeating == null) {
                return;
            }
            // Targets are read on each tick, so a replaced request's surfaces are used from the
            // next frame on.
            for (Surface surface : repeating.getTargets()) {
                // Surfaces that are no longer valid, such as released ones, are skipped, and the
                // other targets still get the frame.
                if (surface.isValid()) {
                    surface.unlockCanvasAndPost(surface.lockCanvas(null));
                }
            }
            clock.postDelayed(this::expose, 100);
        }
    }

    /** Camera2 device: a null handler for session callbacks means the calling thread's looper. */
    @Implements(value = CameraDeviceImpl.class, isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected void createCaptureSession(List<Surface> outputs, CameraCaptureSession.StateCallback callback,
                Handler handler) throws CameraAccessException {
            // Looper.myLooper() is read on the thread that calls createCaptureSession, so with a
            // null handler the session callbacks come back on that thread.
            super.createCaptureSession(outputs, callback, handler != null ? handler : new Handler(Looper.myLooper()));
        }
    }

    /** The planes of a frame: Y, U, V planes of the picture, one byte per sample. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {
        @RealObject
        private Object image;

        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int hardwareBufferFormat, long usage) throws Exception {
            Class<?> planeClass = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = java.lang.reflect.Array.newInstance(planeClass, 3);
            int width = ((Image) image).getWidth(), height = ((Image) image).getHeight();
            ByteBuffer y = ByteBuffer.allocateDirect(width * height);
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    // dx and dy are offsets from the centre, scaled by the oval's half-axes of
                    // 0.22 of the width and 0.38 of the height. At 640x480 the half-axes are about
                    // 141 and 182 pixels around (320, 240).
                    double dx = (col - width / 2.0) / (width * 0.22), dy = (row - height / 2.0) / (height * 0.38);
                    // Inside the oval, where dx² + dy² ≤ 1, luma is 200, and outside it is 40. At
                    // 640x480 the corner (0, 0) gives about 5.2 + 1.7 = 6.9, so it is dark.
                    y.put((byte) (dx * dx + dy * dy <= 1 ? 200 : 40));
                }
            }
            // flip sets position to 0 and limit to width * height, so readers see the whole plane
            // from its start.
            y.flip();
            for (int i = 0; i < 3; i++) {
                // U and V each hold a quarter of the Y size, because 4:2:0 halves both width and
                // height: at 640x480 that is 76800 bytes each against 307200 for Y.
                ByteBuffer buffer = i == 0 ? y : ByteBuffer.allocateDirect(width * height / 4);
                if (i > 0) {
                    while (buffer.hasRemaining()) buffer.put((byte) 128);
                    buffer.flip();
                }
                // The row stride equals the plane's width in samples, 640 for Y and 320 for U and
                // V at 640x480, with a pixel stride of 1.
                java.lang.reflect.Array.set(planes, i, ReflectionHelpers.callConstructor(planeClass,
                        ClassParameter.from(Class.forName("android.media.ImageReader$SurfaceImage"), image),
                        ClassParameter.from(int.class, i == 0 ? width : width / 2),
                        ClassParameter.from(int.class, 1), ClassParameter.from(ByteBuffer.class, buffer)));
            }
            return planes;
        }
    }

    /** The display: a SurfaceView's holder has a surface, resized to the size that is asked for. */
    @Implements(SurfaceView.class)
    public static class Display extends ShadowSurfaceView {
        /**
         * One holder per shadowed view, so repeated getHolder calls on it give the same holder and
         * surface.
         */
        private final Holder holder = new Holder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }

        static class Holder extends FakeSurfaceHolder {
            private final Surface surface = new Surface(new SurfaceTexture(false));

            @Override
            public void addCallback(Callback callback) {
                super.addCallback(callback);
                // The callback is told at once because the surface already exists, so a callback
                // added at any time gets surfaceCreated immediately.
                callback.surfaceCreated(this);
            }

            @Override
            public void setFixedSize(int width, int height) {
                // Only forwards the size through emitSurfaceChanged with ImageFormat.PRIVATE; the
                // Surface object stays the same.
                emitSurfaceChanged(ImageFormat.PRIVATE, width, height);
            }

            @Override
            public Surface getSurface() {
                return surface;
            }
        }
    }
}
