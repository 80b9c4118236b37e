/*
 * Runs a spoken question-and-answer session in which each turn is a small state machine over
 * ConversationState. TTS reads a question and its completion callback opens the user's turn;
 * partial ASR results are debounced and final results are taken at once, and either one commits a
 * single reply. A committed reply is sent to the chat API, whose answer is spoken before the next
 * question (or the same one again). The question list comes from AppDataManager and is walked by
 * currentQuestionIndex, starting at 1. The last answer skips the chat call and instead uploads the
 * newest recording and saves it as an FAQ, then hands off to LoadingActivity. A static flag lets
 * only one instance run at a time, and the shared TTS engine is released only by that instance.
 */
package com.pelrinia.pagetest.ui;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrinia.asr.AsrCallback;
import com.pelrinia.asr.AsrManager;
import com.pelrinia.pagetest.R;
import com.pelrinia.pagetest.data.AppDataManager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.example.asr.TTSManager;
import com.example.net.RetrofitUtils;
import com.example.net.api.ApiPath;
import com.example.net.callback.Callback;
import com.example.net.entity.ChatMessageRequest;
import com.example.net.entity.ChatMessageResponse;
import com.example.net.entity.CreateAgentFaqRequest;
import com.example.net.entity.QuestionItem;
import com.example.net.entity.getUploadUrlResp;
import com.example.net.rxjava.ResultObserver;
import com.example.net.rxjava.RxTransformer;
import com.google.gson.Gson;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Voice interview screen. The AI speaks each question through TTS, ASR captures the spoken reply,
 * and the reply is sent to the chat API. After the last question, the recording is uploaded and
 * LoadingActivity takes over. The outcome goes back to the caller as an activity result and into
 * the "pelrinia_apge_result" SharedPreferences.
 */
public class AgentActivity extends AppCompatActivity {

    private static final String TAG = "AgentActivity";
    /**
     * Static, so it is shared by every instance in the process. A second launch sees true and
     * finishes before inflating any layout. The running instance's onDestroy sets it back to false.
     */
    private static boolean isActivityRunning = false;  // 全局静态变量，防止重复启动
    private boolean isDuplicate = false; // 本实例是被拒绝的重复启动，销毁时不动运行中的页面

    private ImageView ivBack, ivText, ivMic, ivCenterGif;
    private TextView tvTalk, tvStatus, tvUserTalk; // tvUserTalk 用于显示实时用户语音文本
    /**
     * Starts true. While false, partial and final ASR results are ignored and TTS completion does
     * not start listening. toggleMic restarts ASR if the mic is reopened during USER_SPEAKING.
     */
    private boolean isMicOpen = true;
    private RecyclerView recyclerView;
    private Dialog subtitlesDialog;
    private SubtitlesAdapter adapter;
    private WaveAnimationView waveAnimationView;
    private static final String BASE_URL = "https://api.service.example/";
    private RetrofitUtils retrofitUtils;
    private ApiPath apiPath;
    private CompositeDisposable compositeDisposable;
    private AsrManager asrManager;
    
    // 当前对话状态
    private enum ConversationState {
        AI_SPEAKING,      // AI正在说话
        USER_SPEAKING,    // 用户正在说话
        AI_THINKING       // AI正在思考
    }
    
    /**
     * Every TTS completion callback and the delayed next-question post check this value first. A
     * completion that arrives after the state has moved on therefore does nothing.
     */
    private ConversationState currentState = ConversationState.AI_SPEAKING;
    
    // ASR实时识别相关
    private String currentPartialText = "";
    /**
     * Bound to the main looper, so the debounce check runs on the UI thread together with the view
     * updates it triggers.
     */
    private Handler partialTextHandler = new Handler(Looper.getMainLooper());
    private static final long PARTIAL_TEXT_STABLE_DURATION = 500; // 部分结果稳定时间（500ms）
    /**
     * At most one check is pending at a time: each new partial text that differs from the last
     * cancels the previous check before posting a new one.
     */
    private Runnable partialTextCheckRunnable;
    
    // 录音文件相关
    private String asrRecPath = ""; // ASR 录音文件保存路径
    private String currentRecFilePath = ""; // 当前录音文件路径
    /**
     * Set by handleLastQuestionCompleted and cleared only in jumpToLoadingActivity, so a second
     * completion of the last question during the upload chain is ignored.
     */
    private boolean isUploadingRecordFile = false; // 是否正在上传录音文件
    /**
     * onActivityResult acts only on this code, so results from any other screen started here are
     * ignored.
     */
    private static final int LOADING_ACTIVITY_REQUEST_CODE = 4001; // LoadingActivity 请求码
    
    // 对话历史
    private List<ConversationItem> conversationHistory = new ArrayList<>();
    
    // 对话项数据模型
    public static class ConversationItem {
        public boolean isAI; // true: AI, false: 用户
        public String text;
        public long timestamp;
        
        public ConversationItem(boolean isAI, String text) {
            this.isAI = isAI;
            this.text = text;
            this.timestamp = System.currentTimeMillis();
        }
    }
    
    /**
     * Element 0 of the question list is never spoken by this screen, which is why
     * startConversation needs at least two items. Example: with four items, questions 1, 2 and 3
     * are asked and index 3 is the last.
     */
    private int currentQuestionIndex = 1; // 当前问题索引（从1开始）
    private String currentQuestionText = ""; // 当前问题文本
    private String currentUserReply = ""; // 用户当前回复内容
    /**
     * Set by whichever path commits an answer first (the debounce check or onFinalResult), which
     * locks out the other path for this turn. It is cleared when a new AI utterance starts, and by
     * onFinalResult when filtering leaves nothing to send.
     */
    private boolean hasSentMessage = false; // 标志位：防止重复发送消息（每次AI说话时重置）
    private String currentAISpeech = ""; // 当前AI正在说的话（用于过滤ASR识别结果）

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // supportRequestWindowFeature must run before setContentView, so it comes before the
        // duplicate check, which returns before any content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // 检查并阻止重复启动
        if (isActivityRunning) {
            // Marks this instance so that onDestroy skips its cleanup. The running instance still
            // owns the static flag, the TTS engine and its own ASR manager.
            isDuplicate = true;
            finish();
            return;
        }
        // Set only after the check passes, so only the instance that set it clears it in
        // onDestroy.
        isActivityRunning = true;
        
        setContentView(R.layout.activity_agent);
        
        // 设置全屏沉浸式
        setFullScreenImmersive();
        
        // The init order matters: views first, because updateState writes tvStatus; ASR and the
        // subtitle adapter before startConversation, because speakQuestion stops ASR and appends
        // to the history adapter straight away.
        initViews();
        initNetwork();
        initTTS();
        initASR();
        initSubtitlesDialog();
        loadGifAnimation();
        
        // 启动对话流程
        startConversation();
    }


    
    /**
     * 设置全屏沉浸模式
     */
    private void setFullScreenImmersive() {
        if (getWindow() == null) {
            return;
        }
        
        // 允许布局延伸到屏幕边界之外
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        );
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // The result is handled only after LoadingActivity returns. This screen then forwards the
        // outcome and closes itself, so the caller sees one result for the whole session.
        if (requestCode == LOADING_ACTIVITY_REQUEST_CODE) {
            // 将 LoadingActivity 的结果传递给调用方，同时写入 SharedPreferences
            Intent resultIntent = new Intent();
            
            String resultData = null;
            String exitType = null;
            // Both RESULT_OK and a non-null Intent are needed. RESULT_OK with no data is reported
            // as cancelled.
            boolean isSuccess = resultCode == RESULT_OK && data != null;
            
            if (isSuccess) {
                resultData = data.getStringExtra("result_data");
                exitType = data.getStringExtra("exit_type");
                
                // 将结果传递给调用方
                if (resultData != null) {
                    resultIntent.putExtra("result_data", resultData);
                }
                if (exitType != null) {
                    resultIntent.putExtra("exit_type", exitType);
                } else {
                    // When LoadingActivity gives no exit_type, "completed" is both forwarded and
                    // written to preferences.
                    exitType = "completed";
                    resultIntent.putExtra("exit_type", exitType);
                }
                setResult(RESULT_OK, resultIntent);
            } else {
                exitType = "cancelled";
                resultIntent.putExtra("exit_type", exitType);
                setResult(RESULT_CANCELED, resultIntent);
            }
            
            // 写入 SharedPreferences
            try {
                // Three record shapes are written under "activity_result". Example: RESULT_OK with
                // result_data "x" and no exit_type stores
                // {"success":true,"data":"x","exitType":"completed"}; RESULT_OK without
                // result_data drops the data field; anything else stores success false with
                // exitType "cancelled".
                SharedPreferences sp = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                
                String jsonResult;
                if (isSuccess && resultData != null) {
                    jsonResult = "{\"success\":true,\"data\":\"" + resultData + "\",\"exitType\":\"" + exitType + "\"}";
                } else if (isSuccess) {
                    jsonResult = "{\"success\":true,\"exitType\":\"" + exitType + "\"}";
                } else {
                    jsonResult = "{\"success\":false,\"error\":\"用户取消或操作失败\",\"exitType\":\"" + exitType + "\"}";
                }
                
                editor.putString("activity_result", jsonResult);
                editor.putLong("result_timestamp", System.currentTimeMillis());
                // apply() writes asynchronously, so the record may still be pending when finish()
                // runs just below; readers in the same process see the in-memory value at once.
                editor.apply();
                
                Log.d(TAG, "结果已写入 SharedPreferences: " + jsonResult);
            } catch (Exception e) {
                Log.e(TAG, "写入 SharedPreferences 失败", e);
            }
            
            // 关闭页面
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // 退出时设置结果并销毁 Activity
        Intent resultIntent = new Intent();
        // The result is set before super.onBackPressed(), which finishes the activity, so the
        // caller receives this canceled Intent. The same preferences record is written by the
        // dialog's exit button.
        resultIntent.putExtra("result_data", "user_cancelled");
        resultIntent.putExtra("exit_type", "cancelled");
        setResult(RESULT_CANCELED, resultIntent);
        
        // 同时写入 SharedPreferences
        try {
            SharedPreferences sp = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            String jsonResult = "{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}";
            editor.putString("activity_result", jsonResult);
            editor.putLong("result_timestamp", System.currentTimeMillis());
            editor.apply();
            
            Log.d(TAG, "结果已写入 SharedPreferences: " + jsonResult);
        } catch (Exception e) {
            Log.e(TAG, "写入 SharedPreferences 失败", e);
        }
        
        super.onBackPressed();
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A refused duplicate leaves the running screen's flag and shared TTS engine alone.
        if (isDuplicate) {
            return;
        }
        // Clearing the flag here lets a later launch proceed. Refused duplicates never reach this
        // line.
        isActivityRunning = false;  // 重置全局变量
        
        if (waveAnimationView != null) {
            waveAnimationView.stopAnimation();
        }
        
        // Disposing cancels any pending chat, FAQ and upload subscriptions. A running PUT upload
        // then sees its emitter disposed and emits nothing, so no late callback jumps to
        // LoadingActivity.
        if (compositeDisposable != null && !compositeDisposable.isDisposed()) {
            compositeDisposable.dispose();
        }
        
        // 停止ASR
        if (asrManager != null) {
            asrManager.stop();
            asrManager.destroy();
        }
        
        // 释放TTS
        TTSManager.stopEngine();
        // TTSManager is used through static calls, so stopping it here affects the whole process.
        // This is why a refused duplicate must not reach this point.
        TTSManager.clearListener();
        
        // 清理延迟任务
        if (partialTextCheckRunnable != null) {
            // Drops a pending debounce check, which would otherwise call asrManager.stop() and
            // send a reply after the manager was destroyed.
            partialTextHandler.removeCallbacks(partialTextCheckRunnable);
        }
    }

    private void initViews() {
        ivBack = findViewById(R.id.iv_back);
        ivText = findViewById(R.id.iv_text);
        tvTalk = findViewById(R.id.tv_talk);
        tvStatus = findViewById(R.id.tv_status);
        tvUserTalk = findViewById(R.id.tv_user_talk);
        ivMic = findViewById(R.id.iv_mic);
        ivCenterGif = findViewById(R.id.iv_center_gif);
        waveAnimationView = findViewById(R.id.wave_animation_view);
        
        // 初始化时隐藏用户说话文本
        tvUserTalk.setVisibility(View.GONE);

        // The on-screen back arrow asks for confirmation first, while the system back button goes
        // through onBackPressed and exits at once.
        ivBack.setOnClickListener(v -> showCustomDialog());

        ivText.setOnClickListener(v -> showSubtitlesDialog());

        ivMic.setOnClickListener(v -> toggleMic());
    }


    
    private void showCustomDialog() {
        // The positive button's handler is empty. Only the negative button sets a canceled result,
        // writes the same cancelled record as onBackPressed and finishes.
        CustomDialog.Builder builder = new CustomDialog.Builder(this);
        builder.setMessage("马上就要完成了，退出会清空当前数据，确定要继续吗？")
            .setPositiveButton("继续", new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            })
            .setNegativeButton("退出", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 退出时设置结果并销毁 Activity
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("result_data", "user_cancelled");
                    resultIntent.putExtra("exit_type", "cancelled");
                    setResult(RESULT_CANCELED, resultIntent);
                    
                    // 同时写入 SharedPreferences
                    try {
                        SharedPreferences sp = getSharedPreferences("pelrinia_apge_result", MODE_PRIVATE);
                        SharedPreferences.Editor editor = sp.edit();
                        String jsonResult = "{\"success\":false,\"error\":\"用户取消\",\"exitType\":\"cancelled\"}";
                        editor.putString("activity_result", jsonResult);
                        editor.putLong("result_timestamp", System.currentTimeMillis());
                        editor.apply();
                        
                        Log.d(TAG, "结果已写入 SharedPreferences: " + jsonResult);
                    } catch (Exception e) {
                        Log.e(TAG, "写入 SharedPreferences 失败", e);
                    }
                    
                    finish();
                }
            });
        builder.create().show();
    }

    private void toggleMic() {
        // Turning the mic off stops ASR without committing anything, and the results that arrive
        // while it is off are dropped by the isMicOpen checks. Turning it on restarts ASR only
        // during the user's turn, so during AI speech listening begins at TTS completion as usual.
        isMicOpen = !isMicOpen;
        if (isMicOpen) {
            ivMic.setImageResource(R.mipmap.icon_mic_open);
            // 重新开启麦克风（允许发送消息）
            if (currentState == ConversationState.USER_SPEAKING) {
                try {
                    asrManager.start();
                } catch (Exception e) {
                    Log.e(TAG, "启动ASR失败: " + e.getMessage());
                }
            }
            // 只有在AI说话或等待用户时才启动动画
            if (currentState == ConversationState.AI_SPEAKING || currentState == ConversationState.USER_SPEAKING) {
                if (waveAnimationView != null) {
                    waveAnimationView.startAnimation();
                }
            }
        } else {
            ivMic.setImageResource(R.mipmap.icon_mic_close);
            // 停止录音识别（不发送消息）
            try {
                asrManager.stop();
            } catch (Exception e) {
                Log.e(TAG, "停止ASR失败: " + e.getMessage());
            }
            if (waveAnimationView != null) {
                waveAnimationView.stopAnimation();
            }
        }
    }

    private void loadGifAnimation() {
        if (ivCenterGif != null) {
            // asGif() makes Glide decode the resource as an animated GIF so the center image plays
            // instead of showing one frame.
            Glide.with(this)
                .asGif()
                .load(R.mipmap.icon_center)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(ivCenterGif);
        }
    }
    
    private void initNetwork() {
        // compositeDisposable must exist before any request, because every subscription adds
        // itself to it through onSubscribe or RxTransformer.transform.
        compositeDisposable = new CompositeDisposable();
        retrofitUtils = RetrofitUtils.getInstance(BASE_URL);
        apiPath = retrofitUtils.getService(ApiPath.class);
    }
    
    private void initTTS() {
        // The TTS engine lives in static state, so it is started once per non-duplicate launch and
        // stopped in onDestroy.
        TTSManager.initEnvironment(this, this.getApplication());
        TTSManager.startEngine();
    }
    
    private void initASR() {
        // 设置录音文件保存路径为 App 的外部存储缓存目录
        File externalCacheDir = getExternalCacheDir();
        // The recording directory falls back to internal cache when external storage is
        // unavailable. uploadAsrRecordFile later scans the same directory for the newest .wav
        // file.
        if (externalCacheDir != null) {
            asrRecPath = externalCacheDir.getAbsolutePath();
        } else {
            // 如果外部存储不可用，使用内部存储
            asrRecPath = getCacheDir().getAbsolutePath();
        }
        
        asrManager = AsrManager.create(new AsrCallback() {
            @Override
            public void onEngineStart(String engineMsg) {
                Log.e(TAG, "ASR 引擎启动: " + engineMsg);
            }
            
            @Override
            public void onEngineStop(String engineMsg) {
                Log.e(TAG, "ASR 引擎停止: " + engineMsg);
            }
            
            @Override
            public void onEngineError(String error) {
                Log.e(TAG, "ASR 错误: " + error);
                // Errors are handled on the UI thread. During the user's turn the current answer
                // is dropped and the next question is asked; in any other state the screen just
                // returns to AI_SPEAKING.
                runOnUiThread(() -> {
                    // 发生错误时，继续下一轮对话
                    if (currentState == ConversationState.USER_SPEAKING) {
                        continueToNextQuestion();
                    } else {
                        updateState(ConversationState.AI_SPEAKING);
                    }
                });
            }
            
            @Override
            public void onConnectionConnected(String connectionMsg) {
                Log.e(TAG, "ASR 连接成功: " + connectionMsg);
            }
            
            @Override
            public void onPartialResult(String partialText, String engineMsg) {
                // 实时显示用户说话的文本
                if (currentState == ConversationState.USER_SPEAKING && 
                    !hasSentMessage && isMicOpen) {
                    // 过滤掉问题文本
                    String filteredText = filterQuestionFromText(partialText);
                    // A partial result that is empty after filtering (for example, only an echo of
                    // the question) changes nothing: it does not reset the stored text or the
                    // pending timer.
                    if (filteredText == null || filteredText.trim().isEmpty()) {
                        return;
                    }
                    
                    // 检查文本是否稳定（防抖处理）
                    boolean isTextStable = filteredText.equals(currentPartialText);
                    
                    // The latest text is stored before scheduling, because the delayed check
                    // compares its own captured text against this field when it fires.
                    currentPartialText = filteredText;
                    
                    // The live text is shown for every differing or repeated partial result, even
                    // before anything is committed.
                    updateSpeechTextForUser(filteredText);
                    
                    // 文本稳定500ms后触发处理
                    if (!isTextStable) {
                        if (partialTextCheckRunnable != null) {
                            partialTextHandler.removeCallbacks(partialTextCheckRunnable);
                        }
                        
                        final String finalText = filteredText;
                        // At fire time the check requires three things: this text is still the
                        // latest, the user's turn is still open, and no final result has committed
                        // meanwhile. Stopping ASR first keeps later results from arriving for this
                        // turn.
                        partialTextCheckRunnable = () -> {
                            if (finalText.equals(currentPartialText) && 
                                currentState == ConversationState.USER_SPEAKING && 
                                !hasSentMessage) {
                                hasSentMessage = true;
                                asrManager.stop();
                                // currentUserReply is stored before the send, because saveAgentFaq
                                // reads it once the chat reply comes back.
                                currentUserReply = finalText;
                                addToConversationHistory(false, finalText);
                                
                                // 检查是否是最后一个问题
                                if (isLastQuestion()) {
                                    // 最后一个问题，不发送消息到 AI，直接进入录音文件上传流程
                                    handleLastQuestionCompleted();
                                } else {
                                    // 发送到 AI
                                    sendChatMessage(currentQuestionText, finalText);
                                }
                            }
                        };
                        
                        // PARTIAL_TEXT_STABLE_DURATION is the quiet period; a reply is committed
                        // only if no differing partial text arrives within it.
                        partialTextHandler.postDelayed(partialTextCheckRunnable, PARTIAL_TEXT_STABLE_DURATION);
                    }
                }
            }
            
            @Override
            public void onFinalResult(String finalText, String engineMsg) {
                // 完整识别结果回调，用于处理用户说话结束
                if (currentState == ConversationState.USER_SPEAKING && 
                    !hasSentMessage && isMicOpen) {
                    // Set before filtering; an empty result below reopens the turn.
                    hasSentMessage = true;
                    
                    // 过滤掉问题文本
                    String filteredText = filterQuestionFromText(finalText);
                    if (filteredText == null || filteredText.trim().isEmpty()) {
                        // If nothing remains after filtering, nothing is sent, this utterance's
                        // pending partial check is dropped, and the user's turn goes on: the
                        // recognizer has ended its session, so listening restarts.
                        if (partialTextCheckRunnable != null) {
                            partialTextHandler.removeCallbacks(partialTextCheckRunnable);
                        }
                        hasSentMessage = false;
                        asrManager.start();
                        return;
                    }
                    
                    // The final text replaces whatever the partial results showed, both on screen
                    // and as the stored reply.
                    currentUserReply = filteredText;
                    
                    updateSpeechTextForUser(filteredText);
                    
                    // Cancelling the pending check here keeps the same answer from being added to
                    // history a second time; the debounce check would also refuse, since
                    // hasSentMessage is already set.
                    if (partialTextCheckRunnable != null) {
                        partialTextHandler.removeCallbacks(partialTextCheckRunnable);
                    }
                    
                    // 添加到对话历史
                    addToConversationHistory(false, filteredText);
                    
                    // 检查是否是最后一个问题
                    if (isLastQuestion()) {
                        // 最后一个问题，不发送消息到 AI，直接进入录音文件上传流程
                        handleLastQuestionCompleted();
                    } else {
                        // 发送到 AI
                        sendChatMessage(currentQuestionText, filteredText);
                    }
                }
            }
            
            @Override
            public void onVolumeLevel(String volumeLevel) {
            }
        });
        // initEnvironment is called after create(), so the callback set above is in place before
        // the engine can report anything.
        asrManager.initEnvironment(this, this.getApplication());
    }
    
    private void initSubtitlesDialog() {
        subtitlesDialog = new Dialog(this, R.style.style_dialog_bottom);
        subtitlesDialog.setContentView(R.layout.dialog_subtitles);
        
        recyclerView = subtitlesDialog.findViewById(R.id.recyclerView);
        // The adapter holds the same list instance as conversationHistory.
        // addToConversationHistory appends to it and then notifies the adapter, so the dialog
        // stays current even while hidden.
        adapter = new SubtitlesAdapter(conversationHistory);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        
        // 关闭按钮点击事件
        ImageButton btnClose = subtitlesDialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(v -> subtitlesDialog.dismiss());
    }
    
    private void showSubtitlesDialog() {
        if (subtitlesDialog != null && !subtitlesDialog.isShowing()) {
            // Window attributes are set after show(), and the isShowing check keeps a second tap
            // from showing the dialog again.
            subtitlesDialog.show();
            Window window = subtitlesDialog.getWindow();
            if (window != null) {
                // 设置对话框位置为底部
                window.setGravity(Gravity.BOTTOM);
                WindowManager.LayoutParams params = window.getAttributes();
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                
                // 禁用背景变灰效果
                params.dimAmount = 0f;
                window.setAttributes(params);
                
                // 透明背景
                window.setBackgroundDrawableResource(android.R.color.transparent);
            }
        }
    }
    

    
    /**
     * 启动对话流程
     */
    private void startConversation() {
        // 从全局数据获取问题列表
        List<QuestionItem> questions = AppDataManager.getInstance().getQuestionItems();
        // With fewer than two items there is no question at index 1. The screen closes without
        // calling setResult, so the caller gets the default canceled result and no preferences
        // record is written.
        if (questions == null || questions.size() < 2) {
            Log.e(TAG, "问题列表为空或数据不足");
            // 数据不足，直接关闭页面
            finish();
            return;
        }
        
        // The index is 1 here and the size is at least 2, so this branch always runs on first
        // launch.
        if (currentQuestionIndex < questions.size()) {
            currentQuestionText = questions.get(currentQuestionIndex).getQuestionContent();
            speakAI(currentQuestionText);
        }
    }
    
    /**
     * AI说话
     */
    private void speakAI(String text) {
        // Every question goes through speakQuestion, which also sets up recording for the last
        // question.
        speakQuestion(text);
    }
    
    /**
     * AI说话并添加下一次对话内容
     */
    private void speakAIWithNextQuestion(String text, String nextQuestion) {
        // The AI reply is spoken first; afterwards either nextQuestion is asked after a 1 s pause,
        // or, when nextQuestion is null or empty, the user's turn opens for the current question.
        // With empty text the reply is skipped and the same branching happens at once.
        if (text == null || text.isEmpty()) {
            // 文本为空，直接进入下一步
            if (nextQuestion != null && !nextQuestion.isEmpty()) {
                // 如果有下一个问题，播放它
                currentQuestionText = nextQuestion;
                speakAI(nextQuestion);
            } else {
                // 没有下一个问题，开始用户发言
                updateState(ConversationState.USER_SPEAKING);
                
                try {
                    asrManager.start();
                } catch (Exception e) {
                    Log.e(TAG, "启动ASR失败: " + e.getMessage());
                    continueToNextQuestion();
                }
            }
            return;
        }
        
        // 重置 hasSentMessage 标志，允许处理 ASR 结果
        hasSentMessage = false;
        // Clearing the last partial text means a first partial of the next turn that happens to
        // match the previous turn's text still starts a fresh timer.
        currentPartialText = ""; // 新一轮的部分结果不与上一轮比较
        
        // 确保在使用ASR前停止之前的识别
        try {
            asrManager.stop();
        } catch (Exception e) {
            Log.e(TAG, "停止ASR失败: " + e.getMessage());
        }
        
        // 更新状态为AI说话
        updateState(ConversationState.AI_SPEAKING);
        updateSpeechTextForAI(text);
        
        // 添加AI发言到对话历史
        runOnUiThread(() -> {
            // runOnUiThread runs the action immediately when already on the main thread, so on the
            // chat path the reply enters history before TTS starts.
            addToConversationHistory(true, text);
        });
        
        // 使用TTS播放AI回答
        try {
            TTSManager.startTTs(text, () -> {
                // TTS播放完成
                runOnUiThread(() -> {
                    if (currentState == ConversationState.AI_SPEAKING) {
                        // TTS播放完成，根据是否有下一个问题来决定下一步
                        if (nextQuestion != null && !nextQuestion.isEmpty()) {
                            // 有下一个问题，使用Handler延迟播放
                            Handler handler = new Handler(Looper.getMainLooper());
                            // The state is checked again after the delay, so a state change during
                            // the pause (for example, an ASR error) cancels the queued question.
                            handler.postDelayed(() -> {
                                if (currentState == ConversationState.AI_SPEAKING) {
                                    currentQuestionText = nextQuestion;
                                    speakAI(nextQuestion);
                                }
                            }, 1000); // 延迟1秒播放下一个问题
                        } else {
                            // 没有下一个问题，开始用户发言
                            updateState(ConversationState.USER_SPEAKING);
                            // The previous answer's text is hidden as the new user turn opens;
                            // listening starts only if the mic is on.
                            tvUserTalk.setVisibility(View.GONE);
                            
                            if (isMicOpen) {
                                try {
                                    asrManager.start();
                                } catch (Exception e) {
                                    Log.e(TAG, "启动ASR失败: " + e.getMessage());
                                    continueToNextQuestion();
                                }
                            }
                        }
                    }
                });
            });
        } catch (Exception e) {
            // When startTTs itself throws, the same branching runs without the 1 s pause and
            // without the mic check.
            Log.e(TAG, "TTS播放失败: " + e.getMessage());
            runOnUiThread(() -> {
                // TTS播放失败，根据是否有下一个问题来决定下一步
                if (nextQuestion != null && !nextQuestion.isEmpty()) {
                    currentQuestionText = nextQuestion;
                    speakAI(nextQuestion);
                } else {
                    // 没有下一个问题，开始用户发言
                    updateState(ConversationState.USER_SPEAKING);
                    try {
                        asrManager.start();
                    } catch (Exception ex) {
                        Log.e(TAG, "启动ASR失败: " + ex.getMessage());
                        continueToNextQuestion();
                    }
                }
            });
        }
    }
    
    /**
     * 播放问题（AI说话）
     */
    private void speakQuestion(String text) {
        // Empty text returns before any state change, so the current state and ASR session are
        // left as they were.
        if (text == null || text.isEmpty()) {
            return;
        }
        
        updateState(ConversationState.AI_SPEAKING);
        updateSpeechTextForAI(text);
        
        // 重置 hasSentMessage 标志，允许处理 ASR 结果
        hasSentMessage = false;
        currentPartialText = ""; // 新一轮的部分结果不与上一轮比较
        
        // 确保在使用ASR前停止之前的识别
        try {
            asrManager.stop();
        } catch (Exception e) {
            Log.e(TAG, "停止ASR失败: " + e.getMessage());
        }
        
        // 如果是最后一个问题，设置录音文件保存路径
        if (isLastQuestion()) {
            // Recording is set up only for the last question. setRecPath receives the directory,
            // not the composed file name, and the later upload picks the newest .wav file from
            // that directory.
            String fileName = "asr_rec_" + System.currentTimeMillis() + ".wav";
            currentRecFilePath = asrRecPath + File.separator + fileName;
            asrManager.setRecPath(asrRecPath); // 设置录音文件保存目录
            Log.d(TAG, "最后一个问题，设置录音文件保存路径: " + asrRecPath);
        }
        
        // 添加AI问题到对话历史
        addToConversationHistory(true, text);
        
        // 使用TTS播放问题
        TTSManager.startTTs(text, () -> {
            // TTS播放完成
            runOnUiThread(() -> {
                // The user's turn opens only if nothing changed the state during playback.
                if (currentState == ConversationState.AI_SPEAKING) {
                    // TTS播放完成，开始用户发言
                    updateState(ConversationState.USER_SPEAKING);
                    tvUserTalk.setVisibility(View.GONE);
                    
                    // 麦克风打开时启动ASR识别
                    if (isMicOpen) {
                        try {
                            asrManager.start();
                        } catch (Exception e) {
                            Log.e(TAG, "启动ASR失败: " + e.getMessage());
                            // If ASR cannot start, the question is skipped without an answer, and
                            // the next one is asked or the screen closes.
                            continueToNextQuestion();
                        }
                    }
                }
            });
        });
    }
    
    /**
     * 更新状态
     */
    private void updateState(ConversationState newState) {
        // The state is assigned before the UI and ASR side effects, so callbacks fired during them
        // already see the new state.
        currentState = newState;
        
        switch (newState) {
            case AI_SPEAKING:
                tvStatus.setText("AI正在说话");
                // 只有在麦克风打开时才启动动画
                if (waveAnimationView != null && isMicOpen) {
                    // The wave animation follows the mic setting in both speaking states, so a
                    // closed mic shows a still view even while the AI talks.
                    waveAnimationView.startAnimation();
                } else if (waveAnimationView != null) {
                    // 麦克风关闭时，停止动画
                    waveAnimationView.stopAnimation();
                }
                break;
                
            case USER_SPEAKING:
                tvStatus.setText("用户正在说话");
                // 只有在麦克风打开时才启动动画
                if (waveAnimationView != null && isMicOpen) {
                    waveAnimationView.startAnimation();
                } else if (waveAnimationView != null) {
                    // 麦克风关闭时，停止动画
                    waveAnimationView.stopAnimation();
                }
                break;
                
            case AI_THINKING:
                tvStatus.setText("AI思考中");
                if (waveAnimationView != null) {
                    waveAnimationView.stopAnimation();
                }
                // 停止ASR识别
                try {
                    // Entering AI_THINKING is what stops listening while the chat request is in
                    // flight.
                    asrManager.stop();
                } catch (Exception e) {
                    Log.e(TAG, "停止ASR失败: " + e.getMessage());
                }
                break;
        }
    }
    
    /**
     * 更新AI说话文本（只显示最后一句）
     */
    private void updateSpeechTextForAI(String text) {
        if (text != null && !text.isEmpty()) {
            tvTalk.setText(text);
            tvTalk.setVisibility(View.VISIBLE);
            // The AI line replaces the user's live text, so only one side's latest sentence is
            // visible at a time.
            tvUserTalk.setVisibility(View.GONE);
        } else {
            tvTalk.setVisibility(View.GONE);
        }
    }
    
    /**
     * 更新用户说话文本（只显示最后一句）
     */
    private void updateSpeechTextForUser(String text) {
        if (text != null && !text.isEmpty()) {
            // The user line is shown under the AI line; tvTalk is left as it is.
            tvUserTalk.setText(text);
            tvUserTalk.setVisibility(View.VISIBLE);
            // 不隐藏 tvTalk，保持AI的问题文本显示
        } else {
            tvUserTalk.setVisibility(View.GONE);
        }
    }
    
    /**
     * 过滤掉问题文本，只保留用户回复内容
     */
    private String filterQuestionFromText(String recognizedText) {
        // Null or empty input is returned unchanged. Callers treat both null and blank as "nothing
        // to send".
        if (recognizedText == null || recognizedText.isEmpty()) {
            return recognizedText;
        }
        
        if (currentQuestionText == null || currentQuestionText.isEmpty()) {
            return recognizedText;
        }
        
        String question = currentQuestionText;
        String text = recognizedText;
        
        // 移除标点符号，用于比较（用于判断是否开头是问题文本）
        String textWithoutPunct = text.replaceAll("[？?。，,！!、]", "");
        // Only these eight marks are removed; spaces stay and count as characters. isPunctuation
        // must list the same set, otherwise the index mapping between cleaned and raw text goes
        // out of step.
        String questionWithoutPunct = question.replaceAll("[？?。，,！!、]", "");
        
        String filteredText = text;
        
        // 1. 如果开头就是问题文本（允许末尾有标点符号），移除问题部分
        if (textWithoutPunct.startsWith(questionWithoutPunct)) {
            // 找到问题在原始文本中的结束位置
            int questionEndIndex = findQuestionEndIndex(text, question);
            if (questionEndIndex > 0) {
                // 移除问题部分，只保留用户回复
                filteredText = text.substring(questionEndIndex).trim();
            }
        }
        // 2. 如果文本的任何位置出现问题文本，则移除问题部分
        else if (textWithoutPunct.contains(questionWithoutPunct)) {
            // 找到问题在原始文本中的位置
            int questionStartIndex = findQuestionStartIndex(text, question);
            // Example: text "Um, how old are you? ten" has start 4 and relative end 17, so the end
            // is 21. The pieces "Um, " and "ten" join and collapse to "Um, ten".
            if (questionStartIndex >= 0) {
                // 找到问题在原始文本中的结束位置（按去标点后的长度映射回原文）
                int questionEndIndex = questionStartIndex + findQuestionEndIndex(text.substring(questionStartIndex), question);
                // 移除问题部分，只保留用户回复
                if (questionEndIndex < text.length()) {
                    filteredText = text.substring(0, questionStartIndex) + text.substring(questionEndIndex);
                } else {
                    filteredText = text.substring(0, questionStartIndex);
                }
                // 去除首尾空格
                filteredText = filteredText.trim();
            }
        }
        
        // 合并多余空格
        filteredText = filteredText.replaceAll("\\s+", " ").trim();
        
        // 如果过滤后为空，返回空字符串
        if (filteredText.isEmpty() || textWithoutPunct.equals(questionWithoutPunct)) {
            // An empty result, or recognized text that is the question and nothing else, becomes
            // "", which callers drop.
            return "";
        }
        
        Log.e(TAG, "过滤文本: 原始=" + recognizedText + ", 问题=" + currentQuestionText + ", 过滤后=" + filteredText);
        return filteredText;
    }
    
    /**
     * 找到问题文本在识别文本中结束的位置（包括末尾的标点符号和空格）
     */
    private int findQuestionEndIndex(String text, String question) {
        // 移除标点符号进行比较
        String textWithoutPunct = text.replaceAll("[？?。，,！!、]", "");
        // Returns the raw index just past the question and any punctuation or whitespace after it,
        // or -1 when the cleaned text does not start with the cleaned question.
        String questionWithoutPunct = question.replaceAll("[？?。，,！!、]", "");
        
        // 如果移除标点符号后，文本以问题开头
        if (textWithoutPunct.startsWith(questionWithoutPunct)) {
            // 计算问题文本在原始文本中的长度（包括标点符号）
            int questionLength = questionWithoutPunct.length();
            int matchedLength = 0;
            int i = 0;
            
            // 逐字符匹配，跳过标点符号
            for (; i < text.length() && matchedLength < questionLength; i++) {
                char c = text.charAt(i);
                // 如果不是标点符号，则计入匹配长度
                if (!isPunctuation(c)) {
                    matchedLength++;
                }
            }
            
            // 继续查找问题结束后的标点符号和空格
            int endIndex = i;
            // Trailing marks and whitespace are skipped too. In the example above, "? " moves the
            // end from 15 to 17.
            while (endIndex < text.length() && 
                   (isPunctuation(text.charAt(endIndex)) || Character.isWhitespace(text.charAt(endIndex)))) {
                endIndex++;
            }
            
            return endIndex;
        }
        return -1;
    }
    
    /**
     * 判断字符是否是标点符号
     */
    private boolean isPunctuation(char c) {
        // Same character set as the regex class used for cleaning; the two must match.
        return c == '？' || c == '?' || c == '。' || c == '，' || c == ',' || 
               c == '！' || c == '!' || c == '、';
    }
    
    /**
     * 找到问题文本在识别文本中开始的位置
     */
    private int findQuestionStartIndex(String text, String question) {
        // 移除标点符号进行比较
        String textWithoutPunct = text.replaceAll("[？?。，,！!、]", "");
        String questionWithoutPunct = question.replaceAll("[？?。，,！!、]", "");
        
        // 在移除标点符号后的文本中查找问题位置
        int indexInCleanText = textWithoutPunct.indexOf(questionWithoutPunct);
        // Returns -1 when the cleaned question does not occur in the cleaned text.
        if (indexInCleanText < 0) {
            return -1;
        }
        
        // 计算在原始文本中的位置（需要考虑标点符号）
        int currentIndex = 0;
        int matchedLength = 0;
        // The cleaned offset is mapped back to a raw index by counting non-punctuation characters.
        // Example: "Um, how old are you? ten" cleans to "Um how old are you ten", with offset 3.
        // Counting U, m and the space (skipping the comma) gives raw index 4.
        for (int i = 0; i < text.length() && matchedLength < indexInCleanText; i++) {
            char c = text.charAt(i);
            if (!isPunctuation(c)) {
                matchedLength++;
                currentIndex = i + 1;
            }
        }
        
        // This is the position just after the last counted character, and 0 when the cleaned
        // offset is 0.
        return currentIndex;
    }
    
    /**
     * 过滤AI说的话，只保留用户真实回复的内容
     */
    private String filterAISpeechFromText(String recognizedText) {
        if (recognizedText == null || recognizedText.isEmpty()) {
            return recognizedText;
        }
        
        if (currentAISpeech == null || currentAISpeech.isEmpty()) {
            return recognizedText;
        }
        
        String aiSpeech = currentAISpeech;
        String text = recognizedText;
        
        // 移除标点符号，用于比较
        String textWithoutPunct = text.replaceAll("[？?。，,！!、]", "");
        String aiSpeechWithoutPunct = aiSpeech.replaceAll("[？?。，,！!、]", "");
        
        String filteredText = text;
        
        // 1. 如果完全匹配（去除标点符号后），直接返回空字符串
        if (textWithoutPunct.equals(aiSpeechWithoutPunct)) {
            return "";
        }
        
        // 2. 如果开头就是AI说的内容（允许末尾有标点符号），移除AI说的内容
        if (textWithoutPunct.startsWith(aiSpeechWithoutPunct)) {
            // 找到AI说的内容在原始文本中的结束位置
            int aiSpeechEndIndex = findQuestionEndIndex(text, aiSpeech);
            if (aiSpeechEndIndex > 0 && aiSpeechEndIndex < text.length()) {
                // 移除AI说的内容，只保留用户回复
                filteredText = text.substring(aiSpeechEndIndex).trim();
            } else {
                // 如果无法找到结束位置，说明识别结果中只有AI说的内容，返回空字符串
                return "";
            }
        }
        // 3. 如果文本的任何位置出现AI说的内容，则移除AI说的内容
        else if (textWithoutPunct.contains(aiSpeechWithoutPunct)) {
            // 找到AI说的内容在原始文本中的位置
            int aiSpeechStartIndex = findQuestionStartIndex(text, aiSpeech);
            if (aiSpeechStartIndex >= 0) {
                // 找到AI说的内容在原始文本中的结束位置
                int aiSpeechEndIndex = aiSpeechStartIndex + aiSpeech.length();
                // 移除AI说的内容，只保留用户回复
                if (aiSpeechEndIndex < text.length()) {
                    filteredText = text.substring(0, aiSpeechStartIndex) + text.substring(aiSpeechEndIndex);
                } else {
                    filteredText = text.substring(0, aiSpeechStartIndex);
                }
                // 去除首尾空格
                filteredText = filteredText.trim();
            }
        }
        
        // 合并多余空格
        filteredText = filteredText.replaceAll("\\s+", " ").trim();
        
        Log.e(TAG, "过滤AI语音: 原始=" + recognizedText + ", AI语音=" + currentAISpeech + ", 过滤后=" + filteredText);
        return filteredText;
    }
    
    /**
     * 发送聊天消息到服务器
     */
    private void sendChatMessage(String question, String answer) {
        // Without the API service the method returns before the state changes.
        if (apiPath == null) {
            Log.e(TAG, "网络库未初始化");
            return;
        }
        
        // 更新状态为AI思考中
        updateState(ConversationState.AI_THINKING);
        
        ChatMessageRequest request = new ChatMessageRequest();
        request.setAnswer(answer);
        request.setQuestion(question);
        request.setUserId(AppDataManager.getInstance().getUserId());
        
        // The request runs on the IO scheduler and the callbacks run on the main thread, so the UI
        // calls below touch views directly.
        apiPath.sendChatMessage(request)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<ResponseBody>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // Registering the subscription lets onDestroy cancel a chat reply that is
                        // still pending.
                        compositeDisposable.add(d);
                    }

                    @Override
                    public void onNext(ResponseBody responseBody) {
                        try {
                            // The raw body is parsed with Gson here; only the data field, which
                            // holds the AI's spoken reply, is used. A missing body or data field
                            // counts as failure and skips the question.
                            String jsonString = responseBody.string();
                            Gson gson = new Gson();
                            ChatMessageResponse chatResponse = gson.fromJson(jsonString, ChatMessageResponse.class);
                            
                            if (chatResponse != null && chatResponse.getData() != null) {
                                String aiResponse = chatResponse.getData();
                                
                                // AI回复出来后，隐藏用户说话文本
                                runOnUiThread(() -> {
                                    tvUserTalk.setVisibility(View.GONE);
                                });
                                
                                List<QuestionItem> questions = AppDataManager.getInstance().getQuestionItems();
                                String nextQuestion = null;
                                
                                // 检查AI回复是否要求重新回答当前问题
                                boolean needRepeatQuestion = aiResponse.contains("请正确回复相关问题的答案");
                                
                                // A reply containing that marker means the answer was rejected.
                                // The index stays put, and the same question is answered again
                                // after the AI's reply is spoken.
                                if (needRepeatQuestion) {
                                    // 如果AI要求重新回答当前问题，不递增索引，继续使用当前问题
                                    Log.e(TAG, "AI要求重新回答当前问题，不递增问题索引");
                                    if (currentQuestionIndex < questions.size()) {
                                        nextQuestion = questions.get(currentQuestionIndex).getQuestionContent();
                                    }
                                } else {
                                    // 正常情况，递增问题索引，继续下一个问题
                                    currentQuestionIndex++;
                                    // Otherwise the index moves on first; saveAgentFaq depends on
                                    // this and uses index minus 1 for the question that was just
                                    // answered.
                                    if (currentQuestionIndex < questions.size()) {
                                        nextQuestion = questions.get(currentQuestionIndex).getQuestionContent();
                                    }
                                }
                                
                                // 调用接口保存Agent FAQ
                                saveAgentFaq(aiResponse, needRepeatQuestion);
                                
                                // 如果AI要求重新回答，不播放后续问题，只播放AI的回复
                                if (needRepeatQuestion) {
                                    // On a repeat no question is spoken again, only the AI reply,
                                    // and then the user's turn reopens. currentQuestionText is
                                    // unchanged, so the filter still strips that question from the
                                    // new answer.
                                    speakAIWithNextQuestion(aiResponse, null);
                                } else {
                                    speakAIWithNextQuestion(aiResponse, nextQuestion);
                                }
                            } else {
                                // 接口返回失败，继续下一轮对话
                                continueToNextQuestion();
                            }
                        } catch (IOException e) {
                            // Any failure to read or parse the reply moves on as if the question
                            // had been answered, by calling continueToNextQuestion.
                            Log.e(TAG, "读取响应失败: " + e.getMessage());
                            continueToNextQuestion();
                        } catch (Exception e) {
                            Log.e(TAG, "解析 JSON 失败: " + e.getMessage());
                            continueToNextQuestion();
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A network failure also advances to the next question, so a failed
                        // request never leaves the screen stuck in AI_THINKING.
                        Log.e(TAG, "聊天消息请求失败: " + e.getMessage());
                        // 接口请求失败，继续下一轮对话
                        continueToNextQuestion();
                    }

                    @Override
                    public void onComplete() {
                    }
                });
    }
    
    /**
     * 保存Agent FAQ到服务器
     */
    private void saveAgentFaq(String aiResponse, boolean isRepeatQuestion) {
        if (apiPath == null) {
            Log.e(TAG, "保存FAQ失败：网络库未初始化");
            return;
        }
        
        List<QuestionItem> questions = AppDataManager.getInstance().getQuestionItems();
        // currentQuestionIndex must be a valid index here, after the increment in sendChatMessage;
        // otherwise nothing is saved.
        if (questions == null || currentQuestionIndex < 0 || currentQuestionIndex >= questions.size()) {
            Log.e(TAG, "保存FAQ失败：无法获取当前问题");
            return;
        }
        
        // 如果是重新回答当前问题，使用当前索引；否则使用上一个问题的索引（索引已递增）
        int questionIndex = isRepeatQuestion ? currentQuestionIndex : (currentQuestionIndex - 1);
        
        // Example: answering question 2 without a repeat moves the index to 3, so the FAQ is
        // stored under question 2's id; on a repeat the index is still 2.
        QuestionItem currentQuestion = questions.get(questionIndex);
        Long faqId = (long) currentQuestion.getId();
        Long agentId = AppDataManager.getInstance().getAgentId();
        
        if (agentId == null) {
            Log.e(TAG, "保存FAQ失败：agentId为空");
            return;
        }
        Long userId =AppDataManager.getInstance().getUserId();
        if (userId == null) {
            Log.e(TAG, "保存FAQ失败：userId为空");
            return;
        }
        
        CreateAgentFaqRequest request = new CreateAgentFaqRequest();
        request.setUserId(userId);
        request.setAgentId(agentId);
        request.setFaqId(faqId);
        // The reply committed for this turn is the answer and the AI's text is the remark; both
        // are paired under the question's id.
        request.setAnswerContent(currentUserReply); // 用户的回复内容
        request.setRemark(aiResponse); // AI的回复内容
        
        // The result is only logged. The conversation goes on whatever this call returns.
        apiPath.createAgentFaq(request)
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.e(TAG, "保存FAQ成功");
                    }

                    @Override
                    public void onError(int code, String msg, boolean isHttpError) {
                        Log.e(TAG, "保存FAQ失败: code=" + code + ", msg=" + msg);
                    }
                }, this));
    }
    
    /**
     * 添加对话到历史记录
     */
    private void addToConversationHistory(boolean isAI, String text) {
        // Items are appended in speaking order; the adapter shares this list, so notifying the
        // inserted position is enough to show the item.
        ConversationItem item = new ConversationItem(isAI, text);
        conversationHistory.add(item);
        if (adapter != null) {
            adapter.notifyItemInserted(conversationHistory.size() - 1);
            // 滚动到最后一条消息
            if (recyclerView != null) {
                // Scrolling keeps the newest line in view whenever the subtitles dialog is open.
                recyclerView.scrollToPosition(conversationHistory.size() - 1);
            }
        }
    }
    
    /**
     * 检查当前问题是否是最后一个问题
     */
    private boolean isLastQuestion() {
        // True once the index reaches the final position. Example: with 4 items, index 3 is last.
        // A null list yields false.
        List<QuestionItem> questions = AppDataManager.getInstance().getQuestionItems();
        if (questions == null) {
            return false;
        }
        return currentQuestionIndex >= questions.size() - 1;
    }
    
    /**
     * 处理最后一个问题回答完成的逻辑
     */
    private void handleLastQuestionCompleted() {
        // 防止重复调用
        if (isUploadingRecordFile) {
            Log.d(TAG, "正在上传录音文件，跳过重复调用");
            return;
        }
        
        // Set before the delayed post, so a second call within the 1 s delay is already refused.
        isUploadingRecordFile = true;
        
        // The directory scan and upload start 1 s after the answer is committed, on the main
        // thread.
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // 上传录音文件
            uploadAsrRecordFile();
        }, 1000); // 延迟1秒
    }
    
    /**
     * 上传 ASR 录音文件
     */
    private void uploadAsrRecordFile() {
        // 查找最新的录音文件
        File recordDir = new File(asrRecPath);
        // Each failure in the upload chain still ends at LoadingActivity, so the session always
        // reaches the result step.
        if (!recordDir.exists() || !recordDir.isDirectory()) {
            Log.e(TAG, "录音文件目录不存在: " + asrRecPath);
            // 录音文件不存在，直接跳转到 LoadingActivity
            jumpToLoadingActivity();
            return;
        }
        
        // Every .wav file in the directory is a candidate, not only the one recorded for this
        // question; the newest by modification time is chosen.
        File[] files = recordDir.listFiles((dir, name) -> name.endsWith(".wav"));
        if (files == null || files.length == 0) {
            Log.e(TAG, "未找到录音文件");
            // 录音文件不存在，直接跳转到 LoadingActivity
            jumpToLoadingActivity();
            return;
        }
        
        // 找到最新的录音文件（按修改时间）
        File latestFile = null;
        // The search starts at time 0, so a file reporting lastModified 0 is never chosen. If that
        // applies to every file, latestFile stays null and the branch below hands off directly.
        long latestTime = 0;
        for (File file : files) {
            if (file.lastModified() > latestTime) {
                latestTime = file.lastModified();
                latestFile = file;
            }
        }
        
        if (latestFile == null || !latestFile.exists()) {
            Log.e(TAG, "未找到有效的录音文件");
            jumpToLoadingActivity();
            return;
        }
        
        Log.d(TAG, "找到录音文件: " + latestFile.getAbsolutePath());
        
        // 上传录音文件
        uploadRecordFile(latestFile);
    }
    
    /**
     * 上传录音文件
     */
    private void uploadRecordFile(File recordFile) {
        // Without the API service the upload is skipped and the flow moves on to LoadingActivity.
        if (apiPath == null) {
            Log.e(TAG, "网络库未初始化");
            jumpToLoadingActivity();
            return;
        }
        
        // 生成文件名
        String fileName = "asr_rec_" + System.currentTimeMillis() + ".wav";
        
        // 获取签名上传地址
        apiPath.getFileSignedUrl(fileName)
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<getUploadUrlResp>() {
                    @Override
                    public void onSuccess(getUploadUrlResp response) {
                        // signedUrl is the target of the PUT, while fileUrl is the address later
                        // stored as the answer.
                        String signedUrl = response.getUploadUrl();
                        String fileUrl = response.getUrl();
                        // 签名地址含访问凭证，不写入日志
                        Log.d(TAG, "已获取文件上传地址");
                        Log.d(TAG, "文件访问地址: " + fileUrl);
                        
                        // An empty signed URL cannot be uploaded to, so the flow goes straight to
                        // LoadingActivity.
                        if (signedUrl != null && !signedUrl.isEmpty()) {
                            uploadFileToSignedUrl(signedUrl, recordFile, fileUrl);
                        } else {
                            Log.e(TAG, "上传地址为空");
                            jumpToLoadingActivity();
                        }
                    }

                    @Override
                    public void onError(int code, String msg, boolean isHttpError) {
                        Log.e(TAG, "获取文件上传地址失败: code=" + code + ", msg=" + msg);
                        // 获取上传地址失败，直接跳转到 LoadingActivity
                        jumpToLoadingActivity();
                    }
                }, this));
    }
    
    /**
     * 上传文件到签名URL
     */
    private void uploadFileToSignedUrl(String signedUrl, File recordFile, String fileUrl) {
        if (recordFile == null || !recordFile.exists()) {
            Log.e(TAG, "录音文件不存在");
            jumpToLoadingActivity();
            return;
        }
        
        // 读取文件内容
        byte[] fileBytes;
        // The whole recording is read into memory on the calling main-thread callback before the
        // upload is subscribed; a read error skips the upload.
        try (FileInputStream fis = new FileInputStream(recordFile)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            fileBytes = bos.toByteArray();
            bos.close();
        } catch (IOException e) {
            Log.e(TAG, "读取录音文件失败: " + e.getMessage());
            jumpToLoadingActivity();
            return;
        }
        
        // 使用OkHttp直接上传文件（因为需要直接上传到签名URL）
        compositeDisposable.add(
                Observable.create(new ObservableOnSubscribe<String>() {
                    @Override
                    public void subscribe(ObservableEmitter<String> emitter) throws Exception {
                        // A separate OkHttp client is used because the PUT goes straight to the
                        // signed address rather than through the Retrofit base URL. It has longer
                        // write and read timeouts for the audio body.
                        OkHttpClient client = new OkHttpClient.Builder()
                                .connectTimeout(30, TimeUnit.SECONDS)
                                .writeTimeout(60, TimeUnit.SECONDS)
                                .readTimeout(60, TimeUnit.SECONDS)
                                .build();
                        
                        RequestBody requestBody = RequestBody.create(
                                MediaType.parse("audio/wav"),
                                fileBytes
                        );
                        
                        Request request = new Request.Builder()
                                .url(signedUrl)
                                .put(requestBody) // 使用 PUT 方法
                                .build();
                        
                        try {
                            // execute() blocks, which is allowed here because subscribeOn moves
                            // this work to the IO scheduler.
                            Response response = client.newCall(request).execute();
                            int responseCode = response.code();
                            
                            // If the subscription was disposed while the request ran, the response
                            // is closed and nothing is emitted.
                            if (emitter.isDisposed()) {
                                response.close();
                                return;
                            }
                            
                            // Only 200 and 204 count as success, and then the public fileUrl is
                            // emitted. Any other code is turned into an IOException that carries
                            // the response body.
                            if (responseCode == 200 || responseCode == 204) {
                                emitter.onNext(fileUrl); // 上传成功，返回文件访问地址
                                emitter.onComplete();
                            } else {
                                String errorBody = "";
                                if (response.body() != null) {
                                    errorBody = response.body().string();
                                }
                                if (!emitter.isDisposed()) {
                                    emitter.onError(new IOException("上传失败，状态码: " + responseCode + ", 错误信息: " + errorBody));
                                }
                            }
                            response.close();
                        } catch (IOException e) {
                            // An interrupted read after disposal is expected when onDestroy
                            // cancels the upload, so it is dropped without an error.
                            if (e instanceof InterruptedIOException && emitter.isDisposed()) {
                                return;
                            }
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        } catch (Exception e) {
                            if (!emitter.isDisposed()) {
                                emitter.onError(e);
                            }
                        }
                    }
                })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(fileUrlResult -> {
                            // Both outcomes are handled on the main thread, and each one ends in
                            // saveAgentFaqWithRecordUrl or jumpToLoadingActivity.
                            Log.d(TAG, "录音文件上传成功，访问地址: " + fileUrlResult);
                            // 文件上传成功，保存 Agent FAQ
                            if (fileUrlResult != null && !fileUrlResult.isEmpty()) {
                                saveAgentFaqWithRecordUrl(fileUrlResult);
                            } else {
                                Log.e(TAG, "文件访问地址为空，无法创建 FAQ");
                                jumpToLoadingActivity();
                            }
                        }, throwable -> {
                            Log.e(TAG, "录音文件上传失败: " + throwable.getMessage());
                            throwable.printStackTrace();
                            // 文件上传失败，直接跳转到 LoadingActivity
                            jumpToLoadingActivity();
                        })
        );
    }
    
    /**
     * 保存 Agent FAQ（使用录音文件 URL 作为 answerContent）
     */
    private void saveAgentFaqWithRecordUrl(String recordFileUrl) {
        // The last question never went through sendChatMessage, so currentQuestionIndex still
        // points at it and is used here without the minus-1 offset.
        if (apiPath == null) {
            Log.e(TAG, "保存FAQ失败：网络库未初始化");
            jumpToLoadingActivity();
            return;
        }
        
        List<QuestionItem> questions = AppDataManager.getInstance().getQuestionItems();
        if (questions == null || currentQuestionIndex < 0 || currentQuestionIndex >= questions.size()) {
            Log.e(TAG, "保存FAQ失败：无法获取当前问题");
            jumpToLoadingActivity();
            return;
        }
        
        QuestionItem currentQuestion = questions.get(currentQuestionIndex);
        Long faqId = (long) currentQuestion.getId();
        Long agentId = AppDataManager.getInstance().getAgentId();
        
        if (agentId == null) {
            Log.e(TAG, "保存FAQ失败：agentId为空");
            jumpToLoadingActivity();
            return;
        }
        
        Long userId =AppDataManager.getInstance().getUserId();
        if (userId == null) {
            Log.e(TAG, "保存FAQ失败：userId为空");
            jumpToLoadingActivity();
            return;
        }
        
        // 使用录音文件URL作为answerContent，AI回复为空
        CreateAgentFaqRequest request = new CreateAgentFaqRequest();
        request.setUserId(userId);
        request.setAgentId(agentId);
        request.setFaqId(faqId);
        // For the last question the stored answer is the recording's URL, not the recognized text,
        // and the remark is empty.
        request.setAnswerContent(recordFileUrl); // 使用录音文件URL作为答案
        request.setRemark(""); // AI回复为空
        
        // Success and error both lead to LoadingActivity; this save only decides what is logged.
        apiPath.createAgentFaq(request)
                .compose(RxTransformer.transform(compositeDisposable))
                .subscribe(new ResultObserver<>(new Callback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean result) {
                        Log.e(TAG, "保存FAQ成功，录音文件URL: " + recordFileUrl);
                        // 跳转到 LoadingActivity
                        jumpToLoadingActivity();
                    }

                    @Override
                    public void onError(int code, String msg, boolean isHttpError) {
                        Log.e(TAG, "保存FAQ失败: code=" + code + ", msg=" + msg);
                        // 保存失败，也跳转到 LoadingActivity
                        jumpToLoadingActivity();
                    }
                }, this));
    }
    
    /**
     * 跳转到 LoadingActivity
     */
    private void jumpToLoadingActivity() {
        // Clearing the flag here, on every route into LoadingActivity, lets the last-question
        // upload run again if it is triggered later.
        isUploadingRecordFile = false; // 重置状态
        
        Intent intent = new Intent(this, LoadingActivity.class);
        // 清除其上方的 Activity，若已在栈顶则复用该实例
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Started for a result so that onActivityResult can forward LoadingActivity's outcome to
        // this screen's caller and then close.
        startActivityForResult(intent, LOADING_ACTIVITY_REQUEST_CODE);
    }
    /**
     * 继续下一轮对话
     */
    private void continueToNextQuestion() {
        // Used whenever a turn cannot finish normally: it advances the index and asks the next
        // question, or closes the screen. Example: with 4 items and index 3, the index becomes 4
        // and the screen finishes without setting a result.
        List<QuestionItem> questions = AppDataManager.getInstance().getQuestionItems();
        if (questions == null) {
            Log.e(TAG, "问题列表为空，结束对话");
            finish();
            return;
        }
        currentQuestionIndex++;
        // Asking through speakAI resets hasSentMessage and sets up recording when the new index is
        // the last.
        if (currentQuestionIndex < questions.size()) {
            currentQuestionText = questions.get(currentQuestionIndex).getQuestionContent();
            speakAI(currentQuestionText);
        } else {
            // 所有问题已完成，结束对话
            Log.e(TAG, "所有问题已完成，结束对话");
            finish();
        }
    }
    
    /**
     * Static, so it holds no reference to the activity, only to the shared history list it was
     * given.
     */
    private static class SubtitlesAdapter extends RecyclerView.Adapter<SubtitlesAdapter.ViewHolder> {
        private List<ConversationItem> items;

        public SubtitlesAdapter(List<ConversationItem> items) {
            this.items = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_subtitle, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Every field is set in both branches, because recycled holders keep the colors,
            // backgrounds and gravity from their previous item.
            ConversationItem item = items.get(position);
            holder.textView.setText(item.text);
            
            // 根据是 AI 还是用户设置不同的样式
            if (item.isAI) {
                // AI 发言：背景白色，文字黑色，靠左对齐
                holder.textView.setTextColor(Color.BLACK);
                holder.textView.setBackgroundResource(R.drawable.shape_white_no_bottom_left_corner); // 白色背景
                // 设置左对齐
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.textView.getLayoutParams();
                params.gravity = Gravity.START;
            } else {
                // 用户发言：背景蓝色，文字白色，靠右对齐
                holder.textView.setTextColor(Color.WHITE);
                holder.textView.setBackgroundResource(R.drawable.shape_blue_no_bottom_right_corner); // 蓝色背景
                // 设置右对齐
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.textView.getLayoutParams();
                params.gravity = Gravity.END;
            }
        }

        @Override
        public int getItemCount() {
            // Reads the live shared list, so the count includes every item appended through
            // addToConversationHistory.
            return items.size();
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            TextView textView;

            ViewHolder(View itemView) {
                super(itemView);
                // The view is looked up once per holder and reused on every bind.
                textView = itemView.findViewById(R.id.subtitleText);
            }
        }
    }
}
