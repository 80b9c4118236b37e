package com.example.net.interceptor;

import java.util.Map;

/**
 * Callers get signParams to rewrite the existing request parameters and addParams for extra
 * fields.
 */
public interface IBasicDynamic {

    /**
     * @param oldParams 请求参数
     */
    Map<String, String> signParams(Map oldParams);


    /**
     *  动态增加字段
     * @return 参数map
     */
    Map<String, String> addParams();
}
