/*
 * Filled by Gson only; with no setters, both addresses come straight from the server's JSON.
 */
package com.example.net.entity;

/**
 * 上传文件的签名地址：uploadUrl 用于 PUT 上传，url 为上传后的访问地址
 */
public class getUploadUrlResp {

    private String uploadUrl;
    private String url;

    public String getUploadUrl() {
        return uploadUrl;
    }

    public String getUrl() {
        return url;
    }
}
