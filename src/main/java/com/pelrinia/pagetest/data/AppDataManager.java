/*
 * Process-wide holder of the user id, secret key, agent id, question list and creatAI flag. The
 * instance is built when InnerHolder is first loaded, which the JVM does once and thread-safely on
 * the first getInstance call. The fields are plain, unsynchronized and kept only in memory.
 */
package com.pelrinia.pagetest.data;

import com.example.net.entity.QuestionItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 全局数据管理（进程内单例）
 * CreateFirstActivity 写入，CameraActivity 和 AgentActivity 读取
 */
public class AppDataManager {

    private static class InnerHolder {
        private final static AppDataManager INSTANCE = new AppDataManager();
    }

    private Long userId;
    private String secretKey;
    private boolean creatAI = true;
    /**
     * Starts empty, so readers get an empty list until setQuestionItems replaces it.
     */
    private List<QuestionItem> questionItems = new ArrayList<>();
    private Long agentId;

    private AppDataManager() {
    }

    public static AppDataManager getInstance() {
        return InnerHolder.INSTANCE;
    }

    public Long getUserId() {
        return userId;
    }

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public boolean isCreatAI() {
        return creatAI;
    }

    public void setCreatAI(boolean creatAI) {
        this.creatAI = creatAI;
    }

    public List<QuestionItem> getQuestionItems() {
        // Returns the stored list itself, so changes made through it are seen by every reader.
        return questionItems;
    }

    public void setQuestionItems(List<QuestionItem> questionItems) {
        this.questionItems = questionItems;
    }

    public Long getAgentId() {
        return agentId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }
}
