package com.example.net.entity;

import java.io.Serializable;

/**
 * http返回的控制结构体
 */

public class HttpResultParams implements Serializable {
    /**
     * 成功的返回码
     */
    public final static int RES_SUCCEED = 0;

    /**
     * 返回码的key
     */
    public static final String RES_CODE = "code";
    /**
     * 返回message的key
     */
    public static final String RES_MSG = "message";
    /**
     * 业务内容的key
     */
    public static final String RES_DATA = "data";
}
