/*
 * Gson fills it from the keys is_complete and message. A missing is_complete leaves the boxed
 * Boolean null, not false.
 */
package com.example.net.entity;

import com.google.gson.annotations.SerializedName;

/**
 * 人脸完整性检测结果
 */
public class FaceDetectResp {

    @SerializedName("is_complete")
    private Boolean isComplete;

    @SerializedName("message")
    private String message;

    public Boolean getIsComplete() {
        return isComplete;
    }

    public String getMessage() {
        return message;
    }
}
