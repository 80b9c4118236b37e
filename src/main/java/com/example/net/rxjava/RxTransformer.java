/*
 * Builds a reusable transformer that subscribes upstream on the io scheduler and delivers results
 * on the Android main thread. It also adds each subscription to the given CompositeDisposable, so
 * that clearing the CompositeDisposable disposes any pending streams.
 */
package com.example.net.rxjava;

import io.reactivex.ObservableTransformer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class RxTransformer {
    /**
     * io线程订阅,主线程观察
     */
    public static <T> ObservableTransformer<T, T> transform(final CompositeDisposable compositeDisposable) {
        return observable -> observable
                .subscribeOn(Schedulers.io())
                .compose(composeDoOnSubscribe(compositeDisposable))
                .observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 订阅时将订阅加入compositeDisposable
     */
    private static <T> ObservableTransformer<T, T> composeDoOnSubscribe(final CompositeDisposable compositeDisposable) {
        return observable -> observable
                .doOnSubscribe(disposable -> {
                    // A null compositeDisposable is allowed; the subscription is then simply not
                    // tracked.
                    if (compositeDisposable != null) {
                        compositeDisposable.add(disposable);
                    }
                });
    }
}
