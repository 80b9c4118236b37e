/*
 * Sets an OK result with result_data "created" and exit_type "completed" as soon as it is created,
 * then finishes itself two seconds later.
 */
package com.pelrinia.pagetest.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrinia.pagetest.R;

/**
 * 创建中页面：流程的最后一屏
 * CameraActivity 和 AgentActivity 以请求码 4001 打开，读取 result_data / exit_type
 */
public class LoadingActivity extends AppCompatActivity {

    private static final long SHOW_DURATION_MS = 2000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loading);

        // 流程结束：返回成功结果
        Intent resultIntent = new Intent();
        resultIntent.putExtra("result_data", "created");
        resultIntent.putExtra("exit_type", "completed");
        // The result is set before the delay, so leaving early with back still returns it.
        setResult(Activity.RESULT_OK, resultIntent);

        getWindow().getDecorView().postDelayed(this::finish, SHOW_DURATION_MS);
    }
}
