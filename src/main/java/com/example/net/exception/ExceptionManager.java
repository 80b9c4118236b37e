/*
 * Turns a failure into a Callback.onError call. disposeException sends a NetException to a branch
 * that reports its code and description with isShow false. Every other throwable goes to
 * disposeThrowable, which maps HTTP errors, socket timeouts and ApiException to a code and message
 * and reports them with isShow true. The holder class creates the single instance on the first
 * getInstance call.
 */
package com.example.net.exception;

import android.content.Context;

import com.example.net.callback.Callback;
import com.example.net.entity.HttpResponse;

import java.net.SocketTimeoutException;

import retrofit2.HttpException;

/**
 * 异常处理
 */

public class ExceptionManager {


    private static class InnerHolder {
        private final static ExceptionManager INSTANCE = new ExceptionManager();
    }

    private ExceptionManager() {
    }

    public final static ExceptionManager getInstance() {
        return InnerHolder.INSTANCE;
    }

    /**
     * 处理异常
     *
     * @param throwable 异常信息
     * @param mCallback 回调
     * @param mContext  上下文
     */
    public void disposeException(Throwable throwable, Callback mCallback, Context mContext) {

        if (throwable instanceof NetException) {
            disposeNetException((NetException) throwable, mCallback);
        } else {
            disposeThrowable(throwable, mCallback, mContext);

        }

    }


    /**
     * 处理异常
     *
     * @param throwable 异常信息
     * @param mCallback 回调
     * @param mContext  上下文
     */
    public void disposeThrowable(Throwable throwable, Callback mCallback, Context mContext) {

        // These defaults mean a throwable matching no branch, such as a plain IOException, is
        // reported as code -1 with an empty message.
        int code = -1;
        String errorMsg = "";

        if (throwable instanceof HttpException) {
            HttpException httpException = (HttpException) throwable;
            code = httpException.code();
            // Only 404 and 500 become SERVER (1000); any other status, e.g. 401, passes through as
            // the raw HTTP code with an empty message.
            switch (code) {
                case 404:
                case 500:
                    code = NetException.SERVER;
                    break;

            }
        } else if (throwable instanceof SocketTimeoutException) {
            code = NetException.SYS_TIMEOUT;
        } else if (throwable instanceof ApiException) {
            HttpResponse result = ((ApiException) throwable).getResult();

            // A null result becomes UNKNOWN. A non-null one passes its code and msg through, and
            // that msg may itself be null.
            if (result != null) {
                code = result.code;
                errorMsg = result.msg;
            } else {
                errorMsg = "未知错误";
                code = NetException.UNKNOWN;
            }
        }

        if (null != mCallback) {
            mCallback.onError(code, errorMsg, true);
        }

    }

    /**
     * 处理NetException
     *
     * @param netException 网络异常
     * @param mCallback 回调
     */
    private void disposeNetException(NetException netException, Callback mCallback) {
        int code = netException.getCode();
        String message = netException.getDesc();
        if (null != mCallback) {
            mCallback.onError(code, message, false);
        }
    }
}
