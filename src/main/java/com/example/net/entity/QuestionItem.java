/*
 * Holds one FAQ entry; getAllQuestions in ApiPath returns a list of these inside
 * HttpResponse.data. Gson fills the private fields by reflection through the @SerializedName keys,
 * so parsing never calls the setters. Any key missing from the JSON leaves a string field null and
 * an int field 0.
 */
package com.example.net.entity;

import com.google.gson.annotations.SerializedName;

/**
 * FAQ 问答条目
 *
 */
public class QuestionItem {

    @SerializedName("id")
    private int id;

    /**
     * questionType is a String here, yet toString prints it without quotes, like the int fields.
     */
    @SerializedName("questionType")
    private String questionType;

    @SerializedName("questionContent")
    private String questionContent;

    @SerializedName("answerContent")
    private String answerContent;

    /**
     * Fields ending in En are separate JSON keys from their unsuffixed counterparts; nothing in
     * this class copies or falls back between the two.
     */
    @SerializedName("questionContentEn")
    private String questionContentEn;

    @SerializedName("answerContentEn")
    private String answerContentEn;

    @SerializedName("remark")
    private String remark;

    /**
     * status is an int, like id and sort. A JSON null leaves it at 0, and a number outside int
     * range or with a nonzero fraction makes Gson fail the whole parse.
     */
    @SerializedName("status")
    private int status;

    /**
     * createTime stays the raw JSON string; no date parsing happens here.
     */
    @SerializedName("createTime")
    private String createTime;

    @SerializedName("questionVoice")
    private String questionVoice;

    @SerializedName("errContent")
    private String errContent;

    @SerializedName("errVoice")
    private String errVoice;

    @SerializedName("questionVoiceEn")
    private String questionVoiceEn;

    @SerializedName("errContentEn")
    private String errContentEn;

    @SerializedName("errVoiceEn")
    private String errVoiceEn;

    /**
     * sort is only stored; this class does not order items by it.
     */
    @SerializedName("sort")
    private int sort;

    // Getters and Setters
    public int getId() {
        return id;
    }

    /**
     * Setters store any value, null included, with no checks.
     */
    public void setId(int id) {
        this.id = id;
    }

    public String getQuestionType() {
        return questionType;
    }

    public void setQuestionType(String questionType) {
        this.questionType = questionType;
    }

    public String getQuestionContent() {
        return questionContent;
    }

    public void setQuestionContent(String questionContent) {
        this.questionContent = questionContent;
    }

    public String getAnswerContent() {
        return answerContent;
    }

    public void setAnswerContent(String answerContent) {
        this.answerContent = answerContent;
    }

    public String getQuestionContentEn() {
        return questionContentEn;
    }

    public void setQuestionContentEn(String questionContentEn) {
        this.questionContentEn = questionContentEn;
    }

    public String getAnswerContentEn() {
        return answerContentEn;
    }

    public void setAnswerContentEn(String answerContentEn) {
        this.answerContentEn = answerContentEn;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getQuestionVoice() {
        return questionVoice;
    }

    public void setQuestionVoice(String questionVoice) {
        this.questionVoice = questionVoice;
    }

    public String getErrContent() {
        return errContent;
    }

    public void setErrContent(String errContent) {
        this.errContent = errContent;
    }

    public String getErrVoice() {
        return errVoice;
    }

    public void setErrVoice(String errVoice) {
        this.errVoice = errVoice;
    }

    public String getQuestionVoiceEn() {
        return questionVoiceEn;
    }

    public void setQuestionVoiceEn(String questionVoiceEn) {
        this.questionVoiceEn = questionVoiceEn;
    }

    public String getErrContentEn() {
        return errContentEn;
    }

    public void setErrContentEn(String errContentEn) {
        this.errContentEn = errContentEn;
    }

    public String getErrVoiceEn() {
        return errVoiceEn;
    }

    public void setErrVoiceEn(String errVoiceEn) {
        this.errVoiceEn = errVoiceEn;
    }

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    @Override
    public String toString() {
        // Strings other than questionType are wrapped in single quotes, and a null one prints as
        // the word null, e.g. a null remark gives remark='null'.
        return "QuestionItem{" +
                "id=" + id +
                ", questionType=" + questionType +
                ", questionContent='" + questionContent + '\'' +
                ", answerContent='" + answerContent + '\'' +
                ", questionContentEn='" + questionContentEn + '\'' +
                ", answerContentEn='" + answerContentEn + '\'' +
                ", remark='" + remark + '\'' +
                ", status=" + status +
                ", createTime='" + createTime + '\'' +
                ", questionVoice='" + questionVoice + '\'' +
                ", errContent='" + errContent + '\'' +
                ", errVoice='" + errVoice + '\'' +
                ", questionVoiceEn='" + questionVoiceEn + '\'' +
                ", errContentEn='" + errContentEn + '\'' +
                ", errVoiceEn='" + errVoiceEn + '\'' +
                ", sort=" + sort +
                '}';
    }
}
