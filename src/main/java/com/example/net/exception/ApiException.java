/*
 * Runtime error that carries a server reply envelope, so ExceptionManager can report its code and
 * msg to the callback.
 */
package com.example.net.exception;

import com.example.net.entity.HttpResponse;

/**
 * 通用业务错误处理
 */

public class ApiException extends RuntimeException {

    private HttpResponse result;

    public ApiException(HttpResponse result) {
        this.result = result;
    }

    public HttpResponse getResult() {
        return result;
    }

    public void setResult(HttpResponse result) {
        this.result = result;
    }
}
