/*
 * Generic reply envelope holding a result code, a message and the typed payload.
 */
package com.example.net.entity;

public class HttpResponse<T> {

    public int code;
    public String msg;
    public T data;

}
