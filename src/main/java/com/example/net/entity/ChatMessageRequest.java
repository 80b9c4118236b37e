/*
 * Request body filled through setters only. Gson serializes the private fields directly, and the
 * boxed userId stays null until it is set.
 */
package com.example.net.entity;

/**
 * 聊天消息请求体：问题、用户的回答和用户 id
 */
public class ChatMessageRequest {

    private String question;
    private String answer;
    private Long userId;

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }
}
