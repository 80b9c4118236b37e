/*
 * Builds a centered, translucent dialog from the dialog_custom layout, with one message text and
 * two buttons; both constructors route through init. init inflates the layout first, because the
 * container and button lookups depend on it. It then clears the window background and dim, sets
 * the width to 80% of the screen, and applies blur on Android 12 and later. Builder collects texts
 * and listeners and hands them to the instance setters in create(), which always uses
 * CustomDialogTheme. Each button runs its listener, if any, and then dismisses the dialog.
 */
package com.pelrinia.pagetest.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.pelrinia.pagetest.R;

/**
 * 自定义对话框，支持透明圆角显示
 */
public class CustomDialog extends Dialog {
    private TextView messageText;
    private Button positiveButton;
    private Button negativeButton;

    public CustomDialog(@NonNull Context context) {
        super(context);
        init();
    }

    public CustomDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    private void init() {
        // 设置对话框布局
        setContentView(R.layout.dialog_custom);

        // 设置窗口属性以支持透明圆角
        Window window = getWindow();
        if (window != null) {
            // A transparent window background lets the container's own rounded drawable define the
            // visible shape.
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.format = PixelFormat.TRANSLUCENT;
            // Zero dim removes the darkening layer normally drawn behind dialogs.
            window.setDimAmount(0f);
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.gravity = Gravity.CENTER;
            
            // 设置对话框宽度为屏幕80%
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Worked example: a 1080-pixel-wide screen gives 864. WRAP_CONTENT is the negative
            // constant -2, so Math.max always picks dialogWidth and replaces the wrap width set
            // above.
            int dialogWidth = (int) (metrics.widthPixels * 0.8f);
            layoutParams.width = Math.max(layoutParams.width, dialogWidth);

            // 高斯模糊效果：通常显示在背后的窗口上
            // 注意：window.setDimAmount(0f) 已经设置了完全透明，所以去除背景遮罩
            // 同时添加 FLAG_BLUR_BEHIND 标志来启用模糊效果
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android 12+ 使用 API 实现模糊
                try {
                    // If the call fails, the catch falls back to alpha 0.95 and FLAG_BLUR_BEHIND is
                    // not set.
                    layoutParams.setBlurBehindRadius(100);
                    // FLAG_BLUR_BEHIND has the system blur whatever lies behind the window, using
                    // the radius set above.
                    layoutParams.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
                    layoutParams.alpha = 0.98f;
                } catch (Exception e) {
                    // 如果使用 API 失败，使用透明度作为备选
                    layoutParams.alpha = 0.95f;
                }
            } else {
                // Android 12 以下版本使用透明度实现类似效果
                layoutParams.alpha = 0.95f;
            }

            // Changes to layoutParams reach the window only when setAttributes applies them here.
            window.setAttributes(layoutParams);

            // 为对话框容器设置圆角背景
            View dialogContainer = findViewById(R.id.dialog_container);
            if (dialogContainer != null) {
                dialogContainer.setBackgroundResource(R.drawable.bg_permission);
            }
        }

        // 初始化视图
        positiveButton = findViewById(R.id.btn_positive);
        // These lookups must follow setContentView. setMessage and the button setters rely on
        // these fields being non-null.
        negativeButton = findViewById(R.id.btn_negative);
        messageText = findViewById(R.id.tv_message);
    }

    /**
     * 设置对话框消息
     */
    public void setMessage(String message) {
        messageText.setText(message);
    }

    /**
     * 设置正面按钮
     */
    public void setPositiveButton(String text, final View.OnClickListener listener) {
        positiveButton.setText(text);
        // Wrapping the listener means every click also dismisses the dialog, even when the
        // listener is null.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * 设置负面按钮
     */
    public void setNegativeButton(String text, final View.OnClickListener listener) {
        negativeButton.setText(text);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dismiss();
            }
        });
    }

    /**
     * 对话框建造者类
     */
    public static class Builder {
        /**
         * All fields stay null until they are set. create() skips null texts, so an unset button
         * keeps its layout text and gets no click handler.
         */
        private Context context;
        private String message;
        private String positiveButtonText;
        private String negativeButtonText;
        private View.OnClickListener positiveButtonClickListener;
        private View.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setPositiveButton(String text, View.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, View.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public CustomDialog create() {
            // Always uses the themed constructor, so dialogs made by the builder get
            // CustomDialogTheme.
            CustomDialog dialog = new CustomDialog(context, R.style.CustomDialogTheme);
            
            if (message != null) {
                dialog.setMessage(message);
            }
            
            if (positiveButtonText != null) {
                dialog.setPositiveButton(positiveButtonText, positiveButtonClickListener);
            }
            
            if (negativeButtonText != null) {
                dialog.setNegativeButton(negativeButtonText, negativeButtonClickListener);
            }

            return dialog;
        }
    }
}
