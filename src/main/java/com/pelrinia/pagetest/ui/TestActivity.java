/*
 * Shows the activity_test layout and nothing more: it reads no extras, sets no result and never
 * finishes itself.
 */
package com.pelrinia.pagetest.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelrinia.pagetest.R;

/**
 * 拍照倒计时结束后打开的页面
 */
public class TestActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test);
    }
}
