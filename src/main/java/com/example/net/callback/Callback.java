/*
 * Receives a request's outcome; subclasses must implement onSuccess, while onError and onProgress
 * do nothing unless overridden.
 */
package com.example.net.callback;

/**
 * 结果回调
 */

public abstract class Callback<T> {

    public abstract void onSuccess(T t);

    public void onError(int code, String message, boolean isShow) {
        //错误回调
    }


    public void onProgress(int progress, String message) {
        // 进度回调
    }
}
