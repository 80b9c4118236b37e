/*
 * Runs a one-screen entry step. It reads caller extras (a user id, a key and a create flag) into
 * the shared AppDataManager singleton, then starts two network calls in onCreate: one creates an
 * agent and one fetches the question list, and both store their results in AppDataManager. The
 * action button first opens CustomDialog and requests camera, audio and media permissions through
 * EasyPermissions; once they are granted it relabels itself, and later taps launch CameraActivity
 * for a result. Each exit path (the back icon, system back, or the camera's return) sets an
 * activity result and overwrites one JSON string and a timestamp in the same SharedPreferences
 * file before the screen closes. initNetwork must run before createAgent and getAllQuestions,
 * which otherwise only log and return.
 */
package com.pelrinia.pagetest.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.data.AppDataManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.net.RetrofitUtils;
import com.example.net.api.ApiPath;
import com.example.net.callback.Callback;
import com.example.net.entity.CreateAgentRequest;
import com.example.net.entity.QuestionItem;
import com.example.net.rxjava.ResultObserver;
import com.example.net.rxjava.RxTransformer;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

/**
 * 首次创建Activity
 *
 * 功能说明：
 * - 显示创建AI的引导页面
 * - 提供权限申请功能
 */
public class CreateFirstActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private static final String TAG = "CreateFirstActivity";

    private ImageView ivBack;
    private ImageView ivVoice;
    private RelativeLayout rlBack;
    private ImageView ivBackBack;
    private ImageView ivCenter;
    private ImageView ivCenterGif;
    private TextView tvBtn;
    private TextView tvPermissionTip;
    /**
     * apiPath, retrofitUtils and compositeDisposable stay null until initNetwork runs in onCreate,
     * and both request methods check apiPath for that.
     */
    private ApiPath apiPath;
    private RetrofitUtils retrofitUtils;
    private CompositeDisposable compositeDisposable;
    private static final String BASE_URL = "https://api.sample-host.example/";
    /**
     * Assigned on both branches in onCreate, from the user_id extra or a fixed fallback, so it is
     * non-null by the time createAgent reads it.
     */
    private Long userId;
    private String secretKey;
    /**
     * Defaults to true and changes only when the isCreatAI extra is present; onCreate copies it
     * into AppDataManager.
     */
    private boolean isCreatAI = true;

    /**
     * These request codes route results back to their source: 1001 gates the two EasyPermissions
     * callbacks, and 2001 gates onActivityResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1001;
    private static final int CAMERA_ACTIVITY_REQUEST_CODE = 2001;

    // 需要的权限数组（根据 Android 版本动态选择存储权限）
    private static final String[] REQUIRED_PERMISSIONS = getRequiredPermissions();

    /**
     * 获取所需的权限列表（根据 Android 版本处理存储权限）
     */
    private static String[] getRequiredPermissions() {
        // Runs once, when the class loads, to fill REQUIRED_PERMISSIONS. Either branch yields four
        // entries: camera and audio, plus two media or two storage permissions chosen by the
        // device's SDK level.
        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        
        // Android 13 (API 33) 及以上使用新的媒体权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
            permissions.add(Manifest.permission.READ_MEDIA_VIDEO);
        } else {
            // Android 12 (API 32) 及以下使用传统存储权限
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        
        return permissions.toArray(new String[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 从 Intent 中获取数据
        Intent intent = getIntent();

            // 获取 userId
            if (intent != null && intent.hasExtra("user_id")) {
                // The 0 default applies only when the extra is present but is not a long, because
                // hasExtra was checked first.
                userId = intent.getLongExtra("user_id", 0);
                Log.d(TAG, "接收到 userId: " + userId);
            } else {
                userId = 3573L;
                Log.d(TAG, "未传递 userId，使用默认值: " + userId);
            }
            // 获取 secretKey
            if (intent != null && intent.hasExtra("secretKey")) {
                // getStringExtra can still return null if the extra exists with another type; only
                // the absent case gets the fallback below.
                secretKey = intent.getStringExtra("secretKey");
                Log.d(TAG, "接收到 secretKey");
            } else {
                secretKey = "secretKey";
                Log.d(TAG, "未传递 secretKey，使用默认值: " + secretKey);
            }
        
        // 获取 isCreatAI 标志
        if (intent != null && intent.hasExtra("isCreatAI")) {
            isCreatAI = intent.getBooleanExtra("isCreatAI", true);
            Log.d(TAG, "接收到 isCreatAI: " + isCreatAI);
        }

        // 设置全局参数到 AppDataManager
        AppDataManager.getInstance().setUserId(userId);
        // These globals are written before setContentView and before either network call starts.
        AppDataManager.getInstance().setSecretKey(secretKey);
        AppDataManager.getInstance().setCreatAI(isCreatAI);

        // 窗口布局不受屏幕边界限制
        getWindow().setFlags(
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                android.view.WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );

        setContentView(R.layout.activity_create_first);

        // initViews needs the layout inflated above. The two requests that follow are started
        // without waiting on each other, so their callbacks may arrive in either order; each
        // writes a different AppDataManager field.
        initViews();
        
        // 初始化网络库
        initNetwork();
        
        // 创建Agent
        createAgent();
        
        // 获取所有问题
        getAllQuestions();
    }

    /**
     * 初始化视图
     */
    private void initViews() {
        // ivCenterGif must be assigned before loadGifAnimation runs, because that method skips
        // loading when the view is null.
        ivBack = findViewById(R.id.iv_back);
        ivVoice = findViewById(R.id.iv_voice);
        rlBack = findViewById(R.id.rl_back);
        ivCenterGif = findViewById(R.id.iv_center_gif);
        tvBtn = findViewById(R.id.tv_btn);
        tvPermissionTip = findViewById(R.id.tv_permission_tip);

        // 加载并播放GIF动画
        loadGifAnimation();

        // 返回按钮点击事件
        ivBack.setOnClickListener(v -> {
            // 设置返回结果（取消操作）
            Intent resultIntent = new Intent();
            // Writes the same cancel record as onBackPressed, but this path ends the screen with
            // finish() directly instead of the superclass back handling.
            String errorResult = "用户取消";
            resultIntent.putExtra("result_data", "user_cancelled");
            resultIntent.putExtra("exit_type", "cancelled");
            
            // 保存结果到 SharedPreferences
            try {
                SharedPreferences prefs = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                // The stored value is a JSON string built by hand. Each exit path overwrites this
                // key and result_timestamp, so only the most recent outcome is kept.
                editor.putString("activity_result", "{\"success\":false,\"error\":\"" + errorResult + "\",\"exitType\":\"cancelled\"}");
                editor.putLong("result_timestamp", System.currentTimeMillis());
                // apply() updates the in-memory preferences at once and writes to disk in the
                // background, so the finish() call below does not wait on disk I/O.
                editor.apply();
            } catch (Exception e) {
                Log.e(TAG, "写入 SharedPreferences 失败", e);
            }
            
            // setResult must come before finish() for the caller to receive RESULT_CANCELED with
            // these extras.
            setResult(Activity.RESULT_CANCELED, resultIntent);
            
            finish();

        });

        tvBtn.setOnClickListener(v -> {

            // The button text doubles as state. onPermissionsGranted sets this exact label, and
            // from then on taps open CameraActivity; before that, every tap shows the permission
            // dialog again.
            if (tvBtn.getText().equals("我准备好了")) {
                Intent intent = new Intent(this, CameraActivity.class);
                // The outcome comes back through onActivityResult under
                // CAMERA_ACTIVITY_REQUEST_CODE.
                startActivityForResult(intent, CAMERA_ACTIVITY_REQUEST_CODE);
                return;
            }
                // 显示自定义权限弹窗
            showCustomDialog();

        });
    }

    /**
     * Loads the GIF resource into ivCenterGif with a cross-fade. Glide.with(this) binds the load
     * to this activity's lifecycle.
     */
    private void loadGifAnimation() {
        if (ivCenterGif != null) {
            // 使用Glide加载GIF并播放
            Glide.with(this)
                    .asGif()
                    .load(R.mipmap.icon_center)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(ivCenterGif);
        }
    }

    /**
     * 显示自定义权限弹窗
     */
    private void showCustomDialog() {
        // Each dialog button runs its listener and then dismisses the dialog (see CustomDialog),
        // so only the allow button moves on to the system permission request.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("应用需要获取相机、相册、录音权限以提供完整功能")
                .setPositiveButton("允许", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onPositiveButtonClick();
                    }
                })
                .setNegativeButton("不同意", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onNegativeButtonClick();
                    }
                });
        CustomDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * 处理正面按钮点击事件
     */
    protected void onPositiveButtonClick() {
        // 检查权限
        if (EasyPermissions.hasPermissions(this, REQUIRED_PERMISSIONS)) {
            // 已经有所有权限
            onPermissionsGranted(PERMISSION_REQUEST_CODE, null);
        } else {
            // 请求权限
            EasyPermissions.requestPermissions(
                    new PermissionRequest.Builder(this, PERMISSION_REQUEST_CODE, REQUIRED_PERMISSIONS)
                            .setRationale("应用需要获取相机、相册、录音权限以提供完整功能")
                            .setPositiveButtonText("确定")
                            .setNegativeButtonText("取消")
                            .build());
        }
    }

    /**
     * 处理取消按钮点击事件
     */
    protected void onNegativeButtonClick() {
        // Declining only shows a toast. The button keeps its original label, so a later tap shows
        // the dialog again.
        Toast.makeText(this, "需要权限才能继续使用应用功能", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // EasyPermissions calls onPermissionsGranted and onPermissionsDenied below only when
        // results are forwarded to it from here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 转发给 EasyPermissions 处理
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Reached from EasyPermissions after a grant, or directly from onPositiveButtonClick with
        // null perms when all permissions are already held. perms is never read here, so a null
        // list is harmless.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 隐藏权限提示文字
            tvPermissionTip.setVisibility(View.GONE);
            // 修改按钮文字为"我准备好了"
            tvBtn.setText("我准备好了");

            Toast.makeText(this, "权限已全部授予", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // 检查哪些权限被拒绝
            StringBuilder message = new StringBuilder();
            // Maps each denied permission to a label followed by ", ". Both media permissions
            // append the same label, and any permission not listed adds nothing.
            for (String perm : perms) {
                if (perm.equals(Manifest.permission.CAMERA)) {
                    message.append("相机, ");
                } else if (perm.equals(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                          perm.equals(Manifest.permission.READ_MEDIA_IMAGES) ||
                          perm.equals(Manifest.permission.READ_MEDIA_VIDEO)) {
                    message.append("相册和媒体文件, ");
                } else if (perm.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    message.append("写入相册, ");
                } else if (perm.equals(Manifest.permission.RECORD_AUDIO)) {
                    message.append("录音, ");
                }
            }

            if (message.length() > 0) {
                // Worked example: if CAMERA and RECORD_AUDIO are denied, the builder holds two
                // labels and a trailing ", " of length 2, which this cuts. An empty builder skips
                // the trim.
                message.setLength(message.length() - 2); // 移除最后的", "
            }

            Toast.makeText(this, "请授予以下权限以使用完整功能：" + message.toString(),
                          Toast.LENGTH_LONG).show();

            // 检查是否是永久拒绝
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                // somePermissionPermanentlyDenied reports permissions the system will no longer
                // prompt for, so this second toast sends the user to settings instead.
                Toast.makeText(this, "权限被拒绝且不再询问，请在设置中手动开启",
                              Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult 被调用: requestCode=" + requestCode + ", resultCode=" + resultCode);

        // Any other request code is only logged, and this screen stays open.
        if (requestCode == CAMERA_ACTIVITY_REQUEST_CODE) {
            Log.d(TAG, "匹配到 CAMERA_ACTIVITY_REQUEST_CODE");
            Intent resultIntent = new Intent();
            String resultData = null;
            String exitType = null;
            boolean isSuccess = false;
            
            // Success needs both RESULT_OK and a non-null data intent; RESULT_OK with null data
            // takes the cancel branch.
            if (resultCode == Activity.RESULT_OK && data != null) {
                Log.d(TAG, "CameraActivity 返回成功");
                // 获取 CameraActivity 返回的数据
                resultData = data.getStringExtra("result_data");
                exitType = data.getStringExtra("exit_type");
                Log.d(TAG, "从 CameraActivity 获取数据: " + resultData + ", exit_type: " + exitType);
                
                // 将数据传递给调用者
                if (resultData != null) {
                    // Each of the two extras is forwarded only when CameraActivity supplied it.
                    resultIntent.putExtra("result_data", resultData);
                }
                if (exitType != null) {
                    resultIntent.putExtra("exit_type", exitType);
                }
                
                // 设置结果为 OK
                setResult(Activity.RESULT_OK, resultIntent);
                Log.d(TAG, "设置返回结果给调用者: RESULT_OK");
                isSuccess = true;
            } else {
                Log.d(TAG, "CameraActivity 返回取消或失败");
                // The failure path always sets exit_type to cancelled and never forwards
                // result_data.
                resultData = null;
                exitType = "cancelled";
                resultIntent.putExtra("exit_type", exitType);
                
                setResult(Activity.RESULT_CANCELED, resultIntent);
                Log.d(TAG, "设置返回结果给调用者: RESULT_CANCELED");
            }
            
            // 保存结果到 SharedPreferences
            try {
                SharedPreferences prefs = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String jsonResult;
                // Picks one of four JSON shapes from isSuccess, resultData and exitType. For
                // example, RESULT_OK with result_data "abc" and no exit_type stores
                // {"success":true,"data":"abc"}. Because the failure branch always sets exitType,
                // failure records written here carry exitType cancelled.
                if (isSuccess && resultData != null) {
                    if (exitType != null) {
                        jsonResult = "{\"success\":true,\"data\":\"" + resultData + "\",\"exitType\":\"" + exitType + "\"}";
                    } else {
                        jsonResult = "{\"success\":true,\"data\":\"" + resultData + "\"}";
                    }
                } else if (isSuccess) {
                    if (exitType != null) {
                        jsonResult = "{\"success\":true,\"exitType\":\"" + exitType + "\"}";
                    } else {
                        jsonResult = "{\"success\":true}";
                    }
                } else {
                    if (exitType != null) {
                        jsonResult = "{\"success\":false,\"error\":\"用户取消或操作失败\",\"exitType\":\"" + exitType + "\"}";
                    } else {
                        jsonResult = "{\"success\":false,\"error\":\"用户取消或操作失败\"}";
                    }
                }
                editor.putString("activity_result", jsonResult);
                editor.putLong("result_timestamp", System.currentTimeMillis());
                editor.apply();
                Log.d(TAG, "结果已写入 SharedPreferences: " + jsonResult);
            } catch (Exception e) {
                Log.e(TAG, "写入 SharedPreferences 失败", e);
            }
            
            // 关闭当前 Activity
            Log.d(TAG, "调用 finish()");
            // The screen closes whatever the camera outcome, so the result set above goes straight
            // on to this activity's caller.
            finish();
        } else {
            Log.d(TAG, "请求码不匹配，忽略");
        }
    }

    @Override
    public void onBackPressed() {
        // 设置返回结果（取消操作）
        Intent resultIntent = new Intent();
        // Writes the same cancel record as the back icon. setResult has to come before
        // super.onBackPressed(), which finishes the activity by default.
        String errorResult = "用户取消";
        resultIntent.putExtra("result_data", "user_cancelled");
        resultIntent.putExtra("exit_type", "cancelled");
        
        // 保存结果到 SharedPreferences
        try {
            SharedPreferences prefs = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("activity_result", "{\"success\":false,\"error\":\"" + errorResult + "\",\"exitType\":\"cancelled\"}");
            editor.putLong("result_timestamp", System.currentTimeMillis());
            editor.apply();
        } catch (Exception e) {
            Log.e(TAG, "写入 SharedPreferences 失败", e);
        }
        
        setResult(Activity.RESULT_CANCELED, resultIntent);
        
        super.onBackPressed();
    }

    /**
     * 初始化网络库
     */
    private void initNetwork() {
        // The composite is passed to RxTransformer in each request and disposed in onDestroy. The
        // service is built once for the fixed BASE_URL.
        compositeDisposable = new CompositeDisposable();
        retrofitUtils = RetrofitUtils.getInstance(BASE_URL);
        apiPath = retrofitUtils.getService(ApiPath.class);
    }

    /**
     * 获取所有问题
     */
    private void getAllQuestions() {
        if (apiPath == null) {
            Log.e(TAG, "网络库未初始化");
            return;
        }

        Log.d(TAG, "开始获取所有问题...");
        // Passing compositeDisposable to RxTransformer.transform links this request to the
        // container cleared in onDestroy. ResultObserver routes the outcome to the Callback below.
        apiPath.getAllQuestions()
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<List<QuestionItem>>() {
                    @Override
                    public void onSuccess(List<QuestionItem> data) {
                        // A null reply and an empty reply both store an empty list, so after any
                        // successful reply AppDataManager holds a non-null list.
                        if (data != null && !data.isEmpty()) {
                            Log.d(TAG, "获取成功，共 " + data.size() + " 条问题");

                            // 保存并输出列表内容
                            AppDataManager.getInstance().setQuestionItems(data);
                            handleQuestionList(data);


                        } else {
                            Log.w(TAG, "获取成功，但数据为空");
                            AppDataManager.getInstance().setQuestionItems(new ArrayList<>());
                        }
                    }

                    @Override
                    public void onError(int code, String msg, boolean canRetry) {
                        // Failures are only logged. AppDataManager keeps whatever question list it
                        // held before, and canRetry is not acted on.
                        Log.e(TAG, "获取问题列表失败: code=" + code + ", msg=" + msg);
                    }
                }, this));

    }
    /**
     * Only logs each question's id and content; the caller has already stored the list.
     */
    private void handleQuestionList(List<QuestionItem> questions) {
        for (QuestionItem question : questions) {

            
            Log.d(TAG, "Question ID: " + question.getId() +
                    ", Content: " + question.getQuestionContent());

        }
    }

    /**
     * 创建Agent
     */
    private void createAgent() {
        if (apiPath == null) {
            Log.e(TAG, "网络库未初始化");
            return;
        }

        Log.d(TAG, "开始创建智能体...");
        CreateAgentRequest request = new CreateAgentRequest();
        // userId is always set in onCreate before this runs. intValue() keeps only the low 32 bits
        // of the long, so ids within int range pass through unchanged.
        request.setAgentName("用户" + userId + "智能体");
        // 传递 userId（Long 转 int），如果 userId 为 null 则使用默认值 213123123
        request.setUserId(userId != null ? userId.intValue() : 213123123);
        request.setAgentType("agent");
        request.setVisible(1);

        Log.d(TAG, "创建智能体，使用 userId: " + (userId != null ? userId : 213123123));

        apiPath.createAgent(request)
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<Long>() {
                    @Override
                    public void onSuccess(Long data) {
                        // A non-null id is stored as the agent id. A null id or an error leaves
                        // AppDataManager's previous value as it was.
                        if (data != null) {
                            Log.d(TAG, "创建智能体成功，ID: " + data);

                            AppDataManager.getInstance().setAgentId(data);

                        } else {
                            Log.w(TAG, "创建成功，但未返回 ID");
                        }
                    }

                    @Override
                    public void onError(int code, String msg, boolean canRetry) {
                        Log.e(TAG, "创建智能体失败: code=" + code + ", msg=" + msg);
                    }
                }, this));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 清理网络请求
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            // Disposes the container given to both requests' transformers. A disposed
            // CompositeDisposable also disposes anything added to it afterwards.
            compositeDisposable.dispose();
        }
    }
}
