/*
 * Body for saving one FAQ answer. The three ids are boxed Longs, so an id that is never set stays
 * null instead of becoming zero. The test fills only agentId and answerContent.
 */
package com.example.net.entity;

/**
 * 保存智能体 FAQ 请求体
 */
public class CreateAgentFaqRequest {

    private Long userId;
    private Long agentId;
    private Long faqId;
    private String answerContent;
    private String remark;

    public void setUserId(Long userId) {
        this.userId = userId;
    }

    public void setAgentId(Long agentId) {
        this.agentId = agentId;
    }

    public void setFaqId(Long faqId) {
        this.faqId = faqId;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }
}
