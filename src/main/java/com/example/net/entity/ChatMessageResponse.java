package com.example.net.entity;

/**
 * 聊天接口的整段 JSON；data 是 AI 的回复文本
 */
public class ChatMessageResponse {

    private String data;

    public String getData() {
        return data;
    }
}
