/*
 * Builds a Retrofit client over OkHttp with fixed timeouts, a common response interceptor,
 * optional body logging and caller-added interceptors, and hands out API service proxies from it.
 * Callers set options through the Builder, whose build() runs the private constructor, and then
 * call getService. Created proxies live in a static map shared by every instance.
 */
package com.example.net;

import android.content.Context;

import com.example.net.converter.RDConverterFactory;
import com.example.net.interceptor.CommonHttpResponseInterceptor;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

/**
 * 提供Retrofit的访问
 */

public class RetrofitUtils {
    private final String baseUrl;
    private final Retrofit retrofit;
    /**
     * Timeouts are in seconds: two minutes for each read or write, and one minute to connect.
     */
    private static final int READ_TIMEOUT = 120;
    private static final int WRITE_TIMEOUT = 120;
    private static final int CONNECT_TIMEOUT = 60;
    /**
     * Static, so one cache serves every instance; each entry is keyed by baseUrl and the service
     * type's full name, so an instance never gets a service bound to another baseUrl.
     */
    private static TreeMap<String, Object> serviceMap;

    private RetrofitUtils(Builder builder) {
        this.baseUrl = builder.baseUrl;

        // OkHttp runs application interceptors in the order they are added: the common response
        // interceptor first, then the logger, then the Builder's list.
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder()
                .readTimeout(READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS)
                .connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .addInterceptor(new CommonHttpResponseInterceptor())
                .retryOnConnectionFailure(true);

        if (builder.enableLogging) {
            HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
            loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
            httpClientBuilder.addInterceptor(loggingInterceptor);
        }

        for (Interceptor interceptor : builder.interceptors) {
            httpClientBuilder.addInterceptor(interceptor);
        }

        Gson gson = new GsonBuilder().create();

        // Retrofit throws IllegalArgumentException here if baseUrl is not an HTTP URL ending in a
        // slash, which the Builder does not check.
        this.retrofit = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .client(httpClientBuilder.build())
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(RDConverterFactory.create(gson))
                .build();
    }
    /**
     * Each call builds a new client with the defaults: BODY logging on and no extra interceptors.
     */
    public static RetrofitUtils getInstance(String baseUrl) {
        return new RetrofitUtils.Builder(baseUrl).build();
    }

    public static Builder builder(String baseUrl) {
        return new Builder(baseUrl);
    }
    private static TreeMap<String, Object> getServiceMap() {
        if (serviceMap == null) {
            serviceMap = new TreeMap<>();
        }
        return serviceMap;
    }

    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service) {
        return getService(service, null);
    }
    /**
     * 获取Service，避免重复创建请求的Service
     *
     * @param service Service 接口
     * @param mContext 上下文
     * @return 对应的Service
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> service, Context mContext) {
        // The key is baseUrl followed directly by the interface's full name. A hit returns the
        // cached proxy even if an earlier instance with other interceptors made it.
        String key = baseUrl + service.getName();
        if (getServiceMap().containsKey(key)) {
            return (T) getServiceMap().get(key);
        }
        // On a miss, the proxy is built from this instance's Retrofit and cached for every later
        // instance.
        T serviceT = retrofit.create(service);
        getServiceMap().put(key, serviceT);
        return serviceT;
    }



    public static class Builder {
        private final String baseUrl;
        /**
         * Logging stays on unless enableLogging(false) is called before build().
         */
        private boolean enableLogging = true;
        private List<Interceptor> interceptors = new ArrayList<>();

        public Builder(String baseUrl) {
            if (baseUrl == null || baseUrl.isEmpty()) {
                throw new IllegalArgumentException("baseUrl cannot be null or empty");
            }
            this.baseUrl = baseUrl;
        }

        public Builder enableLogging(boolean enable) {
            this.enableLogging = enable;
            return this;
        }

        /**
         * A null interceptor is ignored, and the others keep the order they were added in.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            if (interceptor != null) {
                this.interceptors.add(interceptor);
            }
            return this;
        }

        public RetrofitUtils build() {
            return new RetrofitUtils(this);
        }
    }

}
