/*
 * Points each OkHttp request at a backend chosen at run time; the property is read on every call,
 * so a value set later applies to the next request.
 */
package com.example.net.interceptor;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 公共拦截器：系统属性 pelrinia.backend（如 http://127.0.0.1:40123）设置时，
 * 每个请求的 scheme、host、port 换成它；未设置时请求不变
 */
public class CommonHttpResponseInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String backend = System.getProperty("pelrinia.backend");
        if (backend != null && !backend.isEmpty()) {
            HttpUrl target = HttpUrl.get(backend);
            request = request.newBuilder().url(request.url().newBuilder()
                    .scheme(target.scheme()).host(target.host()).port(target.port()).build()).build();
        }
        return chain.proceed(request);
    }
}
