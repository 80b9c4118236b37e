/*
 * Carries only the image string; no other field goes to the face check.
 */
package com.example.net.entity;

/**
 * 人脸完整性检测请求体
 */
public class FaceDetectRequest {

    /**
     * Base64 编码的图片
     */
    private String image;

    public void setImage(String image) {
        this.image = image;
    }
}
