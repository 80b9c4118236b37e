/*
 * Turns an RxJava stream of HttpResponse into Callback calls. A response whose code is 0 or 200
 * has its data passed to onSuccess. Any other code becomes a NetException. Stream errors and such
 * exceptions go to ExceptionManager together with the callback and context. An ApiException that
 * carries a result is checked by the same code rule, so it can still end in success.
 */
package com.example.net.rxjava;

import android.content.Context;

import com.example.net.callback.Callback;
import com.example.net.entity.HttpResponse;
import com.example.net.exception.ApiException;
import com.example.net.exception.ExceptionManager;
import com.example.net.exception.NetException;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

/**
 * 统一异常处理， 获取服务器返回数据，分发正确数据，分发错误
 */
public class ResultObserver<T> implements Observer<HttpResponse<T>> {
    private final Callback<T> mCallback;
    Context mContext;
    private Gson gson;
    private TypeAdapter<T> adapter;

    public ResultObserver(Callback<T> mCallback, Context context) {
        this.mCallback = mCallback;
        this.mContext = context;
    }

    @Override
    public void onSubscribe(Disposable d) {

    }

    @Override
    public void onNext(HttpResponse<T> response) {
        // Both 0 and 200 count as success; for example, code 404 with msg "x" becomes
        // NetException(404, "x") and the data is not delivered.
        if ( (response.code != 0) && response.code != 200) {
            doOnError(new NetException(response.code, response.msg));
            return;
        }
        doOnNext(response.data);
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof ApiException) {
            HttpResponse<T> result = ((ApiException) e).getResult();
            if (result != null) {
                // An ApiException whose result has code 0 or 200 is treated as success and its
                // data delivered; otherwise the original exception goes to error handling.
                if ( (result.code != 0) && result.code != 200) {
                    doOnError(e);
                    return;
                }
                doOnNext(result.data);
            } else {
                doOnError(e);
            }
            return;
        }
        doOnError(e);
    }

    @Override
    public void onComplete() {

    }

    public void doOnNext(T data) {

        if (mCallback != null) {
            mCallback.onSuccess(data);
        }
    }

    public void doOnError(Throwable exception) {
        // Errors are dropped silently when either the context or the callback is null.
        if (mContext == null || mCallback == null) {
            return;
        }

        ExceptionManager.getInstance().disposeException(exception, mCallback, mContext);
    }
}
