/*
 * Runs a front-camera capture screen that sends frames to face detection, uploads a captured face
 * and saves it as an FAQ answer. After camera permission and a 4000 ms delay, each analysed frame
 * becomes a mirrored 470x600 bitmap, which is sent as Base64 while isFaceDetectEnabled is true and
 * isFaceDetecting is false. A complete face starts a chain: fetch a signed URL, PUT a WebP image
 * there, then save an FAQ whose answer is the file URL. Failures along the chain call
 * restartFaceDetection to reopen the gate. On success the screen either opens LoadingActivity or
 * rings until the user answers, and outcomes are written to the activity result and shared
 * preferences.
 */
package com.pelrinia.pagetest.ui;

import android.Manifest;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.data.AppDataManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.net.RetrofitUtils;
import com.example.net.api.ApiPath;
import com.example.net.callback.Callback;
import com.example.net.entity.CreateAgentFaqRequest;
import com.example.net.entity.FaceDetectRequest;
import com.example.net.entity.FaceDetectResp;
import com.example.net.entity.getUploadUrlResp;
import com.example.net.rxjava.ResultObserver;
import com.example.net.rxjava.RxTransformer;
import com.google.common.util.concurrent.ListenableFuture;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * 拍照页
 * 通过前置摄像头采集人脸，识别完整后上传图片并保存 FAQ
 */
public class CameraActivity extends AppCompatActivity implements LifecycleOwner {

    /**
     * Camera preview surface, set to FILL_CENTER in onCreate and hidden once the FAQ is saved on
     * the ringing path.
     */
    private PreviewView previewView;
    private View rlBack;

    private View cardPreview;
    private TextView tvAnswer, tvTap;
    private ImageView ivVoice;

    /**
     * Decorative views that createAgentFaq hides together when the screen switches to the
     * incoming-call layout.
     */
    private ImageView ivCenterGif, ivCountGif, tvCameraPelrinia, ivCard, tvCameraFirst, ivCameraArrow;

    private RelativeLayout rlAcCamera;
    private TextView tvCode;

    private int countdown = 3;
    /**
     * Main-looper handler that runs the delayed task enabling detection and hiding the countdown
     * GIF; onDestroy removes countdownRunnable from it.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private Runnable countdownRunnable;

    /**
     * Single thread on which CameraX delivers analysis frames, so frame conversions never overlap
     * each other; onDestroy shuts it down with a two-second wait.
     */
    private final ExecutorService analyzerExecutor = Executors.newSingleThreadExecutor();

    /**
     * Resolved once in initVibrator through VibratorManager or the older service depending on API
     * level; stays null if the manager is unavailable.
     */
    private Vibrator vibrator;
    /**
     * Holds the 30-second auto-stop posted by startVibration, so stopRingAndVibration can drop it
     * with removeCallbacksAndMessages.
     */
    private Handler vibrationHandler;
    private ProcessCameraProvider cameraProvider;
    /**
     * Counts finished ringtone plays; the completion listener replays until it reaches 5, and it
     * is reset to 0 when ringing starts or stops.
     */
    private int playCount = 0;

    // 静音状态
    private boolean isMuted = false;
    /**
     * Collects every network and upload subscription so onDestroy can dispose them with one call;
     * created in initNetwork at the end of onCreate.
     */
    private CompositeDisposable compositeDisposable;
    private RetrofitUtils retrofitUtils;
    private ApiPath apiPath;
    /**
     * Gate checked for each frame on the UI thread: false during the start-up delay, false again
     * once a complete face is found, and set back to true by restartFaceDetection.
     */
    private boolean isFaceDetectEnabled = false;

    private static final String BASE_URL = "https://api.backend.example/";

    /**
     * Request code that onActivityResult matches; it is the only request code handled there.
     */
    private static final int AGENT_ACTIVITY_REQUEST_CODE = 3001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_LAYOUT_NO_LIMITS lets the window extend past the screen decorations so the preview
        // can fill the display; the same flags are set again after setContentView.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        setContentView(R.layout.activity_camera);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        // 初始化 CameraX PreviewView
        previewView = findViewById(R.id.previewView);
        rlBack = findViewById(R.id.rl_back);

        cardPreview = findViewById(R.id.card_preview);
        tvAnswer = findViewById(R.id.tv_answer);
        tvTap = findViewById(R.id.tv_tap);
        ivVoice = findViewById(R.id.iv_voice);
        ImageView backButton = findViewById(R.id.iv_back);

        ivCenterGif = findViewById(R.id.iv_center_gif);

        ivCountGif = findViewById(R.id.iv_count_gif);

        tvCameraPelrinia = findViewById(R.id.tv_camera_pelrinia);
        ivCard = findViewById(R.id.iv_card);
        tvCameraFirst = findViewById(R.id.tv_camera_first);
        ivCameraArrow = findViewById(R.id.iv_camera_arrow);

        rlAcCamera = findViewById(R.id.rl_ac_camera);
        tvCode = findViewById(R.id.tv_code);
        TextView tvCopy = findViewById(R.id.tv_copy);

        // The same isCreatAI flag later picks the branch after the FAQ is saved: when false the
        // hint view stays gone and the flow moves on to LoadingActivity.
        if (!AppDataManager.getInstance().isCreatAI()) {
            tvCameraFirst.setVisibility(View.GONE);
        }

        if (tvCopy != null) {
            tvCopy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copies whatever tvCode currently shows; createAgentFaq fills it with the
                    // stored secret key on the ringing path.
                    String code = tvCode.getText().toString();
                    ClipboardManager clipboard = (ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("code", code);
                    clipboard.setPrimaryClip(clip);
                    Toast.makeText(CameraActivity.this, "复制成功", Toast.LENGTH_SHORT).show();
                }
            });
        }

        // 设置返回按钮事件
        backButton.setOnClickListener(v -> {
            // 设置返回结果并关闭当前Activity
            Intent resultIntent = new Intent();
            // Same extras and result code as onBackPressed, so the caller sees one cancel shape
            // whether the back icon or the system back is used.
            resultIntent.putExtra("result_data", "user_cancelled");
            resultIntent.putExtra("exit_type", "cancelled");
            setResult(RESULT_CANCELED, resultIntent);

            // 将结果也存储到共享存储中，以"pelrinia_"开头
            try {
                // The cancel result goes both to the activity result and to the pelrinia_apge_result
                // preferences, under activity_result with a result_timestamp. onBackPressed and
                // onActivityResult use the same keys.
                SharedPreferences prefs = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String resultJson = "{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}";
                editor.putString("activity_result", resultJson);
                editor.putLong("result_timestamp", System.currentTimeMillis());
                editor.apply();
                Log.d("CameraActivity", "结果已写入 SharedPreferences: " + resultJson);
            } catch (Exception e) {
                Log.e("CameraActivity", "写入 SharedPreferences 失败", e);
            }

            // finish runs after the preferences write is queued with apply, so the result is
            // stored even though the screen closes at once.
            finish();
        });

        loadGifAnimation();

        loadCountGif();

        // 确保预览铺满全屏
        previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);

        // The answer button stays disabled until createAgentFaq succeeds on the ringing path, so
        // AgentActivity cannot be opened before a face is captured.
        tvAnswer.setClickable(false);
        tvAnswer.setEnabled(false);

        // 设置"点击接听"按钮点击事件
        tvAnswer.setOnClickListener(v -> {
            // 点击接听后停止响铃和震动
            stopRingAndVibration();
            // 跳转到 AgentActivity
            Intent intent = new Intent(CameraActivity.this, AgentActivity.class);
            // 使用 startActivityForResult 跳转并监听结果
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The AgentActivity outcome comes back to onActivityResult under
            // AGENT_ACTIVITY_REQUEST_CODE, which mirrors it as this screen's result and finishes.
            startActivityForResult(intent, AGENT_ACTIVITY_REQUEST_CODE);
        });

        // 设置静音按钮点击事件
        if (ivVoice != null) {
            ivVoice.setOnClickListener(v -> toggleMute());
        }

        // 初始化震动服务
        initVibrator();

        // 初始化震动Handler
        vibrationHandler = new Handler(Looper.getMainLooper());

        // The launcher is registered during onCreate because the Activity Result API needs
        // registration before the activity starts; a denied or missing camera grant shows a toast
        // and closes the screen.
        ActivityResultLauncher<String[]> requestPermissionLauncher =
                registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions -> {
                    Boolean cameraGranted = permissions.get(Manifest.permission.CAMERA);
                    if (cameraGranted != null && cameraGranted) {
                        startCamera();
                        // Detection stays off for 4000 ms after the camera starts while the
                        // countdown GIF plays; only after this flag flip can frames reach
                        // callFaceDetect. The already-granted branch below posts the same task.
                        handler.postDelayed(() -> {
                            isFaceDetectEnabled = true;
                            hideCountGif();
                            Log.d("CameraActivity", "3秒延迟结束，开始启用人脸识别");
                        }, 4000);

                    } else {
                        Toast.makeText(this, "需要相机权限才能使用", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });

        // With permission already granted the launcher is never used and the camera starts
        // straight away.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissionLauncher.launch(new String[]{Manifest.permission.CAMERA});
        } else {
            startCamera();
            handler.postDelayed(() -> {
                isFaceDetectEnabled = true;
                hideCountGif();
                Log.d("CameraActivity", "3秒延迟结束，开始启用人脸识别");
            }, 4000);
        }

        // initNetwork runs after startCamera, but frames are ignored until the delayed flag flip,
        // and callFaceDetect also returns early while apiPath is null.
        initNetwork();
    }


    private void startCamera() {
        // The provider arrives asynchronously; the listener runs on the main executor, so binding
        // and the failure toast happen on the UI thread, and any exception while getting or
        // binding closes the screen.
        cameraProviderFuture = ProcessCameraProvider.getInstance(this);
        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCases(cameraProvider);
            } catch (Exception e) {
                Toast.makeText(this, "摄像头初始化失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }


    private void bindCameraUseCases(@NonNull ProcessCameraProvider cameraProvider) {
        // 预览配置
        Preview preview = new Preview.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .build();

        // 图像分析配置
        ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                .setTargetAspectRatio(AspectRatio.RATIO_4_3)
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // Each frame is converted on analyzerExecutor, then the two flags are checked inside
        // runOnUiThread, so frames arriving while a request is running are converted and then
        // dropped.
        imageAnalysis.setAnalyzer(analyzerExecutor, imageProxy -> {
            try {
                // 转换为Bitmap并镜像翻转
                Bitmap originalBitmap = convertImageProxyToBitmap(imageProxy);
                if (originalBitmap != null) {
                    runOnUiThread(() -> {
                        if (isFaceDetectEnabled && !isFaceDetecting) {
                            callFaceDetect(originalBitmap);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closing the proxy in finally releases the frame even when conversion throws;
                // with KEEP_ONLY_LATEST, CameraX delivers the newest frame only after this close.
                imageProxy.close();
            }
        });

        // 前置摄像头
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                .build();

        // 解绑之前的用例
        cameraProvider.unbindAll();

        // 绑定生命周期
        cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageAnalysis
        );

        // 关联预览视图
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
    }

    /**
     * 将ImageProxy转换为Bitmap
     */
    private Bitmap convertImageProxyToBitmap(ImageProxy image) {
        // Only YUV_420_888 frames are handled; another format, fewer than three planes, or a
        // failed buffer lookup returns null and the analyzer skips that frame.
        if (image.getFormat() != ImageFormat.YUV_420_888) {
            return null;
        }

        // 获取YUV数据
        Object[] planesObj = image.getPlanes();
        if (planesObj == null || planesObj.length < 3) {
            return null;
        }

        ByteBuffer yBuffer = getPlaneBuffer(planesObj[0]);
        ByteBuffer uBuffer = getPlaneBuffer(planesObj[1]);
        ByteBuffer vBuffer = getPlaneBuffer(planesObj[2]);

        if (yBuffer == null || uBuffer == null || vBuffer == null) {
            return null;
        }

        // 将YUV数据转换为NV21格式
        int ySize = yBuffer.remaining();
        int uSize = uBuffer.remaining();
        int vSize = vBuffer.remaining();

        // One array holds the three planes back to back, sized from each buffer's remaining bytes.
        byte[] nv21 = new byte[ySize + uSize + vSize];
        byte[] yBytes = new byte[ySize];
        byte[] uBytes = new byte[uSize];
        byte[] vBytes = new byte[vSize];

        yBuffer.get(yBytes);
        uBuffer.get(uBytes);
        vBuffer.get(vBytes);

        // 组装NV21数据
        System.arraycopy(yBytes, 0, nv21, 0, ySize);
        // Laid out as Y bytes, then V, then U; for example with 100 Y bytes and 50 each for V and
        // U, V starts at offset 100 and U at 150, 200 bytes in all.
        System.arraycopy(vBytes, 0, nv21, ySize, vSize);
        System.arraycopy(uBytes, 0, nv21, ySize + vSize, uSize);

        // 转换为Bitmap
        YuvImage yuvImage = new YuvImage(nv21, ImageFormat.NV21, image.getWidth(), image.getHeight(), null);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Compressing to a quality-100 JPEG and decoding it back yields an ARGB Bitmap from the
        // NV21 bytes.
        yuvImage.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, outputStream);
        byte[] jpegData = outputStream.toByteArray();

        Bitmap bitmap = BitmapFactory.decodeByteArray(jpegData, 0, jpegData.length);
        if (bitmap == null) {
            return null;
        }

        // Rotation uses the angle from the frame's image info, so a 640x480 frame reported at 90
        // degrees becomes 480x640; the old bitmap is recycled only when createBitmap returned a
        // new object.
        int rotationDegrees = image.getImageInfo().getRotationDegrees();
        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                    bitmap.getHeight(), matrix, true);
            if (rotatedBitmap != bitmap) {
                bitmap.recycle();
            }
            bitmap = rotatedBitmap;
        }

        // 镜像翻转（由于使用前置摄像头）
        Matrix mirrorMatrix = new Matrix();
        // preScale(-1, 1) flips the image horizontally, matching the mirrored view the front
        // camera preview shows.
        mirrorMatrix.preScale(-1f, 1f);
        Bitmap mirroredBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                mirrorMatrix, true);
        if (mirroredBitmap != bitmap) {
            bitmap.recycle();
        }


        // The result is always scaled to exactly 470x600 whatever the source aspect ratio; a
        // rotated 480x640 frame (3:4) is stretched to 47:60.
        int widthPx = 470;
        int heightPx = 600;
        // 根据目标分辨率存储像素
        Bitmap processedBitmap = Bitmap.createScaledBitmap(mirroredBitmap, widthPx,
                heightPx, true);
        if (processedBitmap != mirroredBitmap) {
            mirroredBitmap.recycle();
        }
        return processedBitmap;
    }

    /**
     * 反射获取IMAGE.Plane的Buffer
     */
    private ByteBuffer getPlaneBuffer(Object plane) {
        try {
            // Looks up getBuffer on PlaneProxy by reflection and invokes it on the given plane;
            // any exception is printed and turned into null, which the caller treats as an
            // unusable frame.
            return (ByteBuffer) ImageProxy.PlaneProxy.class.getMethod("getBuffer").invoke(plane);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 初始化网络请求库
     */
    private void initNetwork() {
        compositeDisposable = new CompositeDisposable();
        // Retrofit service for BASE_URL; apiPath is checked for null before the detect and FAQ
        // calls.
        retrofitUtils = RetrofitUtils.getInstance(BASE_URL);
        apiPath = retrofitUtils.getService(ApiPath.class);
    }

    /**
     * 将Bitmap转换为Base64字符串
     */
    private String bitmapToBase64(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // JPEG at quality 80, encoded with NO_WRAP so the Base64 string carries no line breaks
        // into the request body.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
        byte[] imageBytes = outputStream.toByteArray();

        // 转换为Base64
        return android.util.Base64.encodeToString(imageBytes, android.util.Base64.NO_WRAP);
    }

    // 标志位，防止重复提交
    private boolean isFaceDetecting = false;

    /**
     * 调用人脸识别接口
     */
    private void callFaceDetect(Bitmap mirroredBitmap) {
        // Set true just before the request and cleared in each callback path, so at most one
        // detect request runs at a time; the analyzer's UI-thread check is a first filter.
        if (isFaceDetecting) {
            return;
        }
        if (apiPath == null) {
            Log.e("CameraActivity", "网络库未初始化");
            return;
        }

        // 转换为Base64
        String base64Image = bitmapToBase64(mirroredBitmap);
        // A null or empty encoding returns without setting the flag, so the next frame simply
        // tries again.
        if (base64Image == null || base64Image.isEmpty()) {
            Log.e("CameraActivity", "Bitmap 转 Base64 失败");
            return;
        }

        isFaceDetecting = true;
        // 构建请求对象
        FaceDetectRequest request = new FaceDetectRequest();
        request.setImage(base64Image);

        apiPath.getFaceDetect(request)
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<FaceDetectResp>() {
                    @Override
                    public void onSuccess(FaceDetectResp result) {
                        Log.d("CameraActivity", "人脸识别接口调用成功, is_complete: " + (result != null ? result.getIsComplete() : "null"));

                        // Only an explicit Boolean true counts as complete; null, false or a null
                        // response are handled as incomplete and detection continues.
                        if (result != null && result.getIsComplete() != null && result.getIsComplete()) {
                            // is_complete为true，表示人脸完整，继续上传文件
                            Log.d("CameraActivity", "人脸识别完整，开始上传文件");

                            // The gate is closed before isFaceDetecting is cleared so later frames
                            // cannot start a new request while the upload chain runs; apart from
                            // the start-up delay only restartFaceDetection opens it again.
                            isFaceDetectEnabled = false;
                            isFaceDetecting = false;
                            upLoadFileUrl(mirroredBitmap);

                        } else {
                            // is_complete为false，表示人脸不完整，重新开始识别
                            Log.w("CameraActivity", "人脸不完整: " + (result != null ? result.getMessage() : "未知错误"));
                            // 重新开始识别
                            isFaceDetecting = false;
                            // The server's message is shown as the hint; with a null response the
                            // hint is left unchanged.
                            runOnUiThread(() -> {
                                if (tvTap != null && result != null) {
                                    tvTap.setText(result.getMessage());
                                    tvTap.setVisibility(View.VISIBLE);
                                }
                            });
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, boolean isNetError) {
                        Log.e("CameraActivity", "人脸识别接口失败: code=" + errorCode + ", msg=" + errorMsg);
                        // Clearing the flag while the gate stays open lets the very next frame
                        // retry after a failed detect call.
                        isFaceDetecting = false;

                        runOnUiThread(() -> {
                            if (tvTap != null) {
                                tvTap.setText("未检测到完整人脸，请确保对准摄像头");
                                tvTap.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }, this));
    }

    /**
     * Bitmap转换为字节数组
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Upload bytes are WebP at quality 80, matching the .webp file name in upLoadFileUrl,
        // while the detect request used JPEG.
        bitmap.compress(Bitmap.CompressFormat.WEBP, 80, outputStream);
        return outputStream.toByteArray();
    }


    private void upLoadFileUrl(Bitmap mirroredBitmap) {
        runOnUiThread(() -> {
            if (tvTap != null) {
                tvTap.setText("正在识别您的面部信息请稍等");
                tvTap.setVisibility(View.VISIBLE);
            }
        });

        // Appending the current millisecond time gives each capture its own file name and signed
        // URL.
        String fileName = ("anroid_test" + System.currentTimeMillis() + ".webp");
        apiPath.getFileSignedUrl(fileName)
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<getUploadUrlResp>() {
                    @Override
                    public void onSuccess(getUploadUrlResp result) {
                        String uploadUrl = result.getUploadUrl();
                        String fileUrl = result.getUrl();

                        Log.d("CameraActivity", "文件上传地址: " + uploadUrl);
                        Log.d("CameraActivity", "文件访问地址: " + fileUrl);

                        // An empty upload URL, like a failed request, reopens detection instead of
                        // ending the flow.
                        if (uploadUrl != null && !uploadUrl.isEmpty()) {
                            uploadFileToSignedUrl(uploadUrl, mirroredBitmap, fileUrl);
                        } else {
                            restartFaceDetection();
                        }
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, boolean isNetError) {
                        Log.e("CameraActivity", "获取文件上传地址失败: code=" + errorCode + ", msg=" + errorMsg);
                        restartFaceDetection();
                    }
                }, CameraActivity.this));
    }

    /**
     * 上传文件到签名URL
     */
    private void uploadFileToSignedUrl(String signedUrl, Bitmap bitmap, final String fileUrl) {
        runOnUiThread(() -> {
            if (tvTap != null) {
                tvTap.setText("正在识别您的面部信息请稍等");
                tvTap.setVisibility(View.VISIBLE);
            }
        });

        // 转换为字节数组
        byte[] imageBytes = bitmapToBytes(bitmap);
        if (imageBytes == null || imageBytes.length == 0) {
            Log.e("CameraActivity", "Bitmap 转字节数组失败");
            restartFaceDetection();
            return;
        }

        // The PUT runs on an io thread through its own OkHttpClient with 30 s connect and 60 s
        // read and write limits; adding the subscription to compositeDisposable lets onDestroy
        // cancel a pending upload.
        compositeDisposable.add(Observable.create((ObservableOnSubscribe<String>) emitter -> {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();

            RequestBody requestBody = RequestBody.create(
                    MediaType.parse("application/octet-stream"),
                    imageBytes
            );

            Request request = new Request.Builder()
                    .url(signedUrl)
                    .put(requestBody)
                    .build();

            try {
                okhttp3.Response response = client.newCall(request).execute();
                int code = response.code();
                // If the stream was disposed while the call was running, the response is closed
                // and nothing is emitted.
                if (emitter.isDisposed()) {
                    response.close();
                    return;
                }
                // Only 200 and 204 count as success; any other status reads the body into the
                // error, so a 403 becomes an IOException naming code 403 and the server text.
                if (code == 200 || code == 204) {
                    // Emits fileUrl, the access address from the signed-URL response rather than
                    // the upload address, so createAgentFaq stores where the image can be read.
                    emitter.onNext(fileUrl);
                    emitter.onComplete();
                } else {
                    String errorBody = response.body() != null ? response.body().string() : "";
                    if (!emitter.isDisposed()) {
                        emitter.onError(new java.io.IOException("上传失败，状态码: " + code + ", 错误信息: " + errorBody));
                    }
                }
                response.close();
            } catch (java.io.IOException e) {
                // An InterruptedIOException after disposal is the expected result of cancellation
                // and is dropped; other IO errors reach onError if the stream is still live.
                if (!(e instanceof java.io.InterruptedIOException && emitter.isDisposed())) {
                    if (!emitter.isDisposed()) {
                        emitter.onError(e);
                    }
                }
            } catch (Exception e) {
                if (!emitter.isDisposed()) {
                    emitter.onError(e);
                }
            }
        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        result -> {
                            Log.d("CameraActivity", "文件上传成功，访问地址: " + result);
                            // An empty access URL only logs here and does not call
                            // restartFaceDetection, so detection stays closed in that case.
                            if (result != null && !result.isEmpty()) {
                                createAgentFaq(result);
                            } else {
                                Log.e("CameraActivity", "文件访问地址为空，无法创建 FAQ");
                            }
                        },
                        errorThrowable -> {
                            Log.e("CameraActivity", "文件上传失败: " + errorThrowable.getMessage());
                            errorThrowable.printStackTrace();
                            restartFaceDetection();
                        }
                ));
    }

    /**
     * 创建代理FAQ
     */
    private void createAgentFaq(String answerContent) {
        // answerContent is the uploaded file's access URL passed from the upload success handler.
        runOnUiThread(() -> {
            if (tvTap != null) {
                tvTap.setText("正在识别您的面部信息请稍等");
                tvTap.setVisibility(View.VISIBLE);
            }
        });
        if (apiPath == null) {
            Log.e("CameraActivity", "网络库未初始化");
            restartFaceDetection();
            return;
        }

        Log.d("CameraActivity", "保存问题 FAQ，answerContent: " + answerContent);

        // 获取userId
        Long userId = AppDataManager.getInstance().getUserId();
        if (userId == null) {
            Log.e("CameraActivity", "保存FAQ失败：userId为空");
            restartFaceDetection();
            return;
        }

        CreateAgentFaqRequest request = new CreateAgentFaqRequest();
        request.setUserId(userId);
        request.setAgentId(AppDataManager.getInstance().getAgentId());
        // faqId is fixed at 1 and the remark is a constant; only the answer content changes per
        // capture.
        request.setFaqId(1L);
        request.setAnswerContent(answerContent);
        request.setRemark("你猜");

        apiPath.createAgentFaq(request)
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        runOnUiThread(() -> {
                            // Unbinding stops both preview and analysis before the screen is left
                            // or switched to the call layout.
                            if (cameraProvider != null) {
                                cameraProvider.unbindAll();
                            }

                            // When isCreatAI is false the flow moves to LoadingActivity and this
                            // screen finishes right away; onActivityResult here only handles
                            // AGENT_ACTIVITY_REQUEST_CODE, not 4001.
                            if (!AppDataManager.getInstance().isCreatAI()) {
                                Intent intent = new Intent(CameraActivity.this, LoadingActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                startActivityForResult(intent, 4001);
                                finish();
                            } else {
                                // Otherwise the preview is hidden, the answer button is enabled
                                // and the secret key is shown for copying; the hint text is set
                                // but its view is hidden.
                                if (cardPreview != null) {
                                    cardPreview.setVisibility(View.GONE);
                                }
                                if (previewView != null) {
                                    previewView.setVisibility(View.GONE);
                                }
                                if (tvAnswer != null) {
                                    tvAnswer.setClickable(true);
                                    tvAnswer.setEnabled(true);
                                    tvAnswer.setVisibility(View.VISIBLE);

                                    tvCameraPelrinia.setVisibility(View.GONE);
                                    ivCard.setVisibility(View.GONE);
                                    tvCameraFirst.setVisibility(View.GONE);
                                    ivCameraArrow.setVisibility(View.GONE);

                                    rlAcCamera.setBackgroundResource(R.mipmap.icon_first_back_back);

                                    tvCode.setText(AppDataManager.getInstance().getSecretKey());

                                    if (tvTap != null) {
                                        tvTap.setText("已采集完你的面部信息，正有一通电\n话打进来请接听");
                                        tvTap.setVisibility(View.GONE);
                                    }
                                }

                                // The gate is closed again before ringing so no leftover frame can
                                // start a second capture.
                                isFaceDetectEnabled = false;
                                startRingAndVibration();
                            }
                        });
                    }

                    @Override
                    public void onError(int errorCode, String errorMsg, boolean isNetError) {
                        Log.e("CameraActivity", "保存问题 FAQ 失败: code=" + errorCode + ", msg=" + errorMsg);
                        restartFaceDetection();
                    }
                }, CameraActivity.this));
    }

    /**
     * 重新启动人脸识别
     */
    private void restartFaceDetection() {
        // Resets both flags and the hint inside runOnUiThread because callers include network
        // callbacks and the upload error handler.
        runOnUiThread(() -> {
            isFaceDetectEnabled = true;
            isFaceDetecting = false;
            Log.d("CameraActivity", "重新开始人脸识别");
            if (tvTap != null) {
                tvTap.setText("请正对镜头\n即将开始采集您的面部信息");
                tvTap.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the AgentActivity result is handled; it is forwarded as this activity's result,
        // stored, and then the screen finishes.
        if (requestCode == AGENT_ACTIVITY_REQUEST_CODE) {

            Intent resultIntent = new Intent();
            boolean success = false;
            String resultData = null;
            String exitType = "cancelled";

            // RESULT_OK with data counts as success and a missing exit_type becomes completed; any
            // other code, or OK without data, is reported as cancelled.
            if (resultCode == RESULT_OK && data != null) {
                success = true;
                resultData = data.getStringExtra("result_data");
                exitType = data.getStringExtra("exit_type");
                if (resultData != null) {
                    resultIntent.putExtra("result_data", resultData);
                }
                if (exitType != null) {
                    resultIntent.putExtra("exit_type", exitType);
                } else {
                    exitType = "completed";
                    resultIntent.putExtra("exit_type", exitType);
                }
                setResult(RESULT_OK, resultIntent);
            } else {
                exitType = "cancelled";
                resultIntent.putExtra("exit_type", exitType);
                setResult(RESULT_CANCELED, resultIntent);
            }

            // 将结果也存储到共享存储中，以"pelrinia_"开头
            try {
                SharedPreferences prefs = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                String resultJson;
                if (success && resultData != null) {
                    // For resultData abc and exitType completed this builds
                    // {"success":true,"data":"abc","exitType":"completed"}.
                    resultJson = "{\"success\":true,\"data\":\"" + resultData + "\",\"exitType\":\"" + exitType + "\"}";
                } else if (success) {
                    resultJson = "{\"success\":true,\"exitType\":\"" + exitType + "\"}";
                } else {
                    resultJson = "{\"success\":false,\"error\":\"用户取消或操作失败\",\"exitType\":\"" + exitType + "\"}";
                }

                // Same keys as the back paths, so a reader of these preferences finds the latest
                // outcome in one place with its time.
                editor.putString("activity_result", resultJson);
                editor.putLong("result_timestamp", System.currentTimeMillis());
                editor.apply();
                Log.d("CameraActivity", "结果已写入 SharedPreferences: " + resultJson);
            } catch (Exception e) {
                Log.e("CameraActivity", "写入 SharedPreferences 失败", e);
            }

            // 关闭当前 Activity
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 设置返回结果
        Intent resultIntent = new Intent();
        // Mirrors the back-icon handler so both exits report the same cancel extras and stored
        // JSON.
        resultIntent.putExtra("result_data", "user_cancelled");
        resultIntent.putExtra("exit_type", "cancelled");
        setResult(RESULT_CANCELED, resultIntent);

        // 将结果也存储到共享存储中，以"pelrinia_"开头
        try {
            SharedPreferences prefs = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            String resultJson = "{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}";
            editor.putString("activity_result", resultJson);
            editor.putLong("result_timestamp", System.currentTimeMillis());
            editor.apply();
            Log.d("CameraActivity", "结果已写入 SharedPreferences: " + resultJson);
        } catch (Exception e) {
            Log.e("CameraActivity", "写入 SharedPreferences 失败", e);
        }

        // super.onBackPressed runs last so the result set above is in place when the activity
        // finishes.
        super.onBackPressed();
    }

    /**
     * 初始化震动服务
     */
    private void initVibrator() {
        // From API 31 the default vibrator comes from VibratorManager; below it the older vibrator
        // service is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12 (API 31) 及以上使用 VibratorManager
            VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            if (vibratorManager != null) {
                vibrator = vibratorManager.getDefaultVibrator();
            }
        } else {
            // 低版本使用 Vibrator
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        }
    }

    /**
     * 加载 GIF 动画并常驻播放
     */
    private void loadGifAnimation() {
        // 加载 GIF
        if (ivCenterGif != null) {
            // Cross-fades the centre GIF into its view; it is never cleared in the shown code.
            Glide.with(this)
                    .asGif()
                    .load(R.mipmap.icon_center)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivCenterGif);
        }
    }

    private void loadCountGif() {
        // 加载 GIF
        if (ivCountGif != null) {
            // Countdown GIF shown during the 4000 ms start-up delay; hideCountGif clears it when
            // detection is enabled.
            Glide.with(this)
                    .asGif()
                    .load(R.mipmap.icon_count)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivCountGif);
        }
    }

    private void hideCountGif() {
        // 停止加载 GIF 动画
        if (ivCountGif != null) {
            // 检查Activity是否已销毁，避免Glide错误
            if (!isFinishing() && !isDestroyed()) {
                try {
                    Glide.with(this).clear(ivCountGif);
                } catch (IllegalArgumentException e) {
                    // Activity可能已销毁，忽略异常
                    Log.w("CameraActivity", "清理Glide失败，Activity可能已销毁", e);
                } catch (Exception e) {
                    // 其他异常也忽略，避免崩溃
                    Log.w("CameraActivity", "清理Glide失败", e);
                }
            }
            ivCountGif.setVisibility(View.GONE);
        }
    }

    /**
     * 开始播放打电话音效和震动
     */
    private void startRingAndVibration() {
        playCount = 0; // 重置播放次数
        // 检测并自动解除静音
        if (isMuted) {
            // Ringing always starts unmuted, so a mute toggled during an earlier ring does not
            // silence the new one.
            isMuted = false;
            Log.d("CameraActivity", "检测到静音状态，自动解除静音以播放铃声");
        }
        playRingtone();
        startVibration();
    }

    private MediaPlayer mediaPlayer;

    /**
     * 播放打电话音效
     */
    private void playRingtone() {
        try {
            // 停止之前的播放
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            mediaPlayer = new MediaPlayer();

            // 从assets文件夹读取音频文件
            android.content.res.AssetFileDescriptor afd = getAssets().openFd("ai_call_ring.mp3");
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();

            // 设置音频属性
            android.media.AudioAttributes audioAttributes = new android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // Ringtone attributes are set before prepare, and updateVolume then applies the mute
            // flag to the new player.
            mediaPlayer.setAudioAttributes(audioAttributes);

            // 根据静音状态设置音量
            updateVolume();

            // 准备播放
            mediaPlayer.prepare();

            // 循环播放
            mediaPlayer.setOnCompletionListener(mp -> {
                // The ringtone plays five times in all: the first four completions raise playCount
                // to 1 to 4 and restart, the fifth reaches 5 and releases the player.
                playCount++;
                if (playCount < 5) {
                    mp.seekTo(0);
                    mp.start();
                } else {
                    // 5次播放完成后释放MediaPlayer
                    if (mediaPlayer != null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                }
            });

            // 开始播放
            mediaPlayer.start();
            Log.d("CameraActivity", "开始播放铃声: assets/ai_call_ring.mp3");
        } catch (Exception e) {
            Log.e("CameraActivity", "播放铃声失败", e);
            // 确保异常时也释放资源
            if (mediaPlayer != null) {
                // Releasing on failure keeps a half-set-up player from being used by updateVolume
                // or stopRingAndVibration.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    /**
     * 开始30秒震动（电话震动节奏）
     */
    private void startVibration() {
        // Devices without a vibrator or without a resolved service skip vibration but still ring.
        if (vibrator == null || !vibrator.hasVibrator()) {
            Log.w("CameraActivity", "设备不支持震动");
            return;
        }

        try {
            // 电话震动模式：每次震动500毫秒
            long[] pattern = new long[2 * 30];
            // Builds 60 entries alternating 0 ms off and 500 ms on, so one pass is 30 x 500 =
            // 15000 ms of vibration.
            for (int i = 0; i < 30; i++) {
                pattern[i * 2] = 0;        // 延迟
                pattern[i * 2 + 1] = 500;  // 震动持续时间 500 毫秒
            }

            // 使用循环震动，索引0表示从第一个元素开始循环
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Repeat index 0 loops the pattern indefinitely; the delayed cancel below ends it
                // after 30 seconds, about two passes.
                VibrationEffect vibrationEffect = VibrationEffect.createWaveform(pattern, 0);
                vibrator.vibrate(vibrationEffect);
            } else {
                vibrator.vibrate(pattern, 0);
            }

            Log.d("CameraActivity", "开始震动");

            // 30秒后自动停止震动
            if (vibrationHandler != null) {
                // Auto-stop after 30000 ms, unless stopRingAndVibration removes this task first.
                vibrationHandler.postDelayed(() -> {
                    if (vibrator != null) {
                        try {
                            vibrator.cancel();
                            Log.d("CameraActivity", "震动自动停止");
                        } catch (Exception e) {
                            Log.e("CameraActivity", "自动停止震动失败", e);
                        }
                    }
                }, 30000);
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "震动失败", e);
        }
    }

    /**
     * 切换静音状态
     */
    private void toggleMute() {
        // Toggling only changes the current player's volume; with no player it just flips the
        // flag.
        isMuted = !isMuted;
        updateVolume();
        Log.d("CameraActivity", "静音状态: " + (isMuted ? "静音" : "解除静音"));
    }

    /**
     * 根据静音状态更新音量
     */
    private void updateVolume() {
        // Has effect only while a player exists: mute sets 0, unmute uses 80% of the ring stream
        // level, e.g. ring volume 5 of 7 gives 5/7 x 0.8 ≈ 0.57.
        if (mediaPlayer != null) {
            if (isMuted) {
                mediaPlayer.setVolume(0, 0);
            } else {
                // 根据系统铃声音量设置MediaPlayer音量，确保能听到铃声
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_RING);
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
                    // 使用80%的系统音量播放铃声
                    float volume = (float) currentVolume / maxVolume * 0.8f;
                    mediaPlayer.setVolume(volume, volume);
                }
            }
        }
    }

    /**
     * 停止响铃和震动
     */
    private void stopRingAndVibration() {
        Log.d("CameraActivity", "停止铃声和震动");

        // 停止震动Handler中的所有任务
        if (vibrationHandler != null) {
            // Dropping all callbacks also removes the pending 30-second auto-stop, since vibration
            // is cancelled right below.
            vibrationHandler.removeCallbacksAndMessages(null);
        }

        // 停止并释放MediaPlayer
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
            } catch (Exception e) {
                Log.e("CameraActivity", "停止播放失败", e);
            }
            mediaPlayer = null;
        }

        // 停止震动
        if (vibrator != null) {
            try {
                vibrator.cancel();
                Log.d("CameraActivity", "震动已取消");
            } catch (Exception e) {
                Log.e("CameraActivity", "停止震动失败", e);
            }
        }

        // 确保震动完全停止：通过系统服务再次确认
        try {
            // A fresh vibrator is fetched from the system and cancelled as a second stop,
            // independent of the cached field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                VibratorManager vibratorManager = (VibratorManager) getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
                if (vibratorManager != null) {
                    Vibrator tempVibrator = vibratorManager.getDefaultVibrator();
                    if (tempVibrator != null && tempVibrator.hasVibrator()) {
                        tempVibrator.cancel();
                        Log.d("CameraActivity", "通过临时vibrator取消震动");
                    }
                }
            } else {
                Vibrator tempVibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if (tempVibrator != null && tempVibrator.hasVibrator()) {
                    tempVibrator.cancel();
                    Log.d("CameraActivity", "通过临时vibrator取消震动");
                }
            }
        } catch (Exception e) {
            Log.e("CameraActivity", "通过临时vibrator取消震动失败", e);
        }

        // 重置播放次数
        playCount = 0;
    }

    @Override
    protected void onPause() {
        // Ringing stops as soon as the screen loses focus, including when AgentActivity opens on
        // top.
        super.onPause();
        // 页面暂停时停止响铃和震动
        stopRingAndVibration();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // 确保响铃和震动完全停止
        stopRingAndVibration();
    }

    @Override
    protected void onDestroy() {
        // onDestroy also runs after the success path's finish, so everything below must tolerate
        // already-stopped ring and camera state.
        super.onDestroy();
        handler.removeCallbacks(countdownRunnable);

        // 清理震动Handler
        if (vibrationHandler != null) {
            vibrationHandler.removeCallbacksAndMessages(null);
        }

        // 关闭线程池
        analyzerExecutor.shutdown();
        // Waits up to 2 seconds for an in-progress frame conversion to end, then interrupts it; an
        // interrupt during the wait forces shutdown too.
        try {
            if (!analyzerExecutor.awaitTermination(2, TimeUnit.SECONDS)) {
                analyzerExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            analyzerExecutor.shutdownNow();
        }

        // 清理网络请求
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            // Disposing cancels any pending detect, signed-URL, upload or FAQ request so no
            // callback touches views after destruction.
            compositeDisposable.dispose();
        }

        // 确保响铃和震动完全停止
        stopRingAndVibration();
    }

}
