/*
 * Body for creating an agent. userId and visible are primitive ints, so when unset they hold 0,
 * and Gson writes 0 rather than leaving them out.
 */
package com.example.net.entity;

/**
 * 创建智能体请求体
 */
public class CreateAgentRequest {

    private String agentName;
    private int userId;
    private String agentType;
    private int visible;

    public void setAgentName(String agentName) {
        this.agentName = agentName;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public void setAgentType(String agentType) {
        this.agentType = agentType;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }
}
