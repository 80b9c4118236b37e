package com.example.net.api;

import com.example.net.entity.ChatMessageRequest;
import com.example.net.entity.CreateAgentFaqRequest;
import com.example.net.entity.CreateAgentRequest;
import com.example.net.entity.FaceDetectRequest;
import com.example.net.entity.FaceDetectResp;
import com.example.net.entity.HttpResponse;
import com.example.net.entity.QuestionItem;
import com.example.net.entity.getUploadUrlResp;

import io.reactivex.Observable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * 所有接口
 */

public interface ApiPath {

    // 获取所有问答接口
    @Headers("Content-Type:application/x-www-form-urlencoded")
    @GET("app-api/ai/app-faq/list")
    Observable<HttpResponse<List<QuestionItem>>> getAllQuestions();

    // 创建智能体
    @POST("app-api/ai/app-agent/create")
    Observable<HttpResponse<Long>> createAgent(@Body CreateAgentRequest request);

    // 保存 FAQ
    @Headers("Content-Type: application/json")
    @POST("app-api/ai/app-agent-faq/create")
    Observable<HttpResponse<Boolean>> createAgentFaq(@Body CreateAgentFaqRequest request);


    // 完整性检测
    @POST("https://api.facecheck.example/face-api/v1/face/pipeline/check-completeness")
    Observable<HttpResponse<FaceDetectResp>> getFaceDetect(@Body FaceDetectRequest body);


    // 获取上传文件的签名地址
    @Headers("Content-Type:application/x-www-form-urlencoded")
    @GET("app-api/infra/file/presigned-url")
    Observable<HttpResponse<getUploadUrlResp>> getFileSignedUrl(@Query("name") String  fileName);


    // 发送聊天消息
    @POST("app-api/im/app-common/question/submit")
    Observable<ResponseBody> sendChatMessage(@Body ChatMessageRequest body);
}
