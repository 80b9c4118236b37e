/*
 * Sends requests from the ApiPath service of RetrofitUtils to a local backend. setUp puts the
 * backend's address in the pelrinia.backend property that CommonHttpResponseInterceptor reads, and
 * tearDown clears it. The helper call runs each request through RxTransformer.transform and a
 * ResultObserver into a Rec, then waits in Wait.until until Rec records an outcome. errorBranches
 * calls ExceptionManager and ResultObserver directly, without requests, to check the code, message
 * and show flag of each error path.
 */
package com.example.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.example.net.api.ApiPath;
import com.example.net.callback.Callback;
import com.example.net.entity.ChatMessageRequest;
import com.example.net.entity.ChatMessageResponse;
import com.example.net.entity.CreateAgentFaqRequest;
import com.example.net.entity.CreateAgentRequest;
import com.example.net.entity.FaceDetectRequest;
import com.example.net.entity.FaceDetectResp;
import com.example.net.entity.HttpResponse;
import com.example.net.entity.QuestionItem;
import com.example.net.entity.getUploadUrlResp;
import com.example.net.exception.ApiException;
import com.example.net.exception.ExceptionManager;
import com.example.net.exception.NetException;
import com.example.net.rxjava.ResultObserver;
import com.example.net.rxjava.RxTransformer;
import com.google.gson.Gson;
import com.pelrinia.pagetest.Wait;

import backend.BackendStandIn;
import io.reactivex.Observable;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.HttpException;
import retrofit2.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.SocketTimeoutException;
import java.util.Base64;
import java.util.List;

/** RetrofitUtils + ApiPath against the backend stand-in, and the result/error branches. */
@RunWith(RobolectricTestRunner.class)
public class NetLibraryTest {

    private BackendStandIn backend;
    private ApiPath api;

    /** Records one outcome. */
    static class Rec<T> extends Callback<T> {
        /**
         * Set last in both callbacks. As a volatile write it also publishes data, code, msg and
         * show to the thread polling in Wait.until.
         */
        volatile boolean done;
        T data;
        int code;
        String msg;
        boolean show;

        @Override
        public void onSuccess(T t) {
            data = t;
            done = true;
        }

        @Override
        public void onError(int code, String message, boolean isShow) {
            this.code = code;
            msg = message;
            show = isShow;
            done = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        backend = BackendStandIn.start();
        // Must be set before any request, because the interceptor reads it on each call; the
        // sample base URL then contributes only its path.
        System.setProperty("pelrinia.backend", backend.url());
        api = RetrofitUtils.getInstance("https://api.sample-host.example/").getService(ApiPath.class);
    }

    @After
    public void tearDown() {
        // Cleared so that later tests do not keep redirecting to a stopped backend.
        System.clearProperty("pelrinia.backend");
        backend.stop();
    }

    private <T> Rec<T> call(Observable<HttpResponse<T>> request) {
        Rec<T> rec = new Rec<>();
        request.compose(RxTransformer.transform(null))
                .subscribe(new ResultObserver<>(rec, RuntimeEnvironment.getApplication()));
        Wait.until(() -> rec.done);
        return rec;
    }

    @Test
    public void endpointsDeliverDataToOnSuccess() throws Exception {
        // data is already the converted list, typed by the HttpResponse type argument of
        // getAllQuestions.
        List<QuestionItem> questions = call(api.getAllQuestions()).data;
        assertTrue(questions.size() >= 3);
        assertEquals("image", questions.get(0).getQuestionType());

        CreateAgentRequest agent = new CreateAgentRequest();
        agent.setAgentName("用户7智能体");
        agent.setUserId(7);
        Long agentId = call(api.createAgent(agent)).data;
        // The returned id is the key under which backend.agents() stored the body, so the name
        // check shows that the Chinese name arrived intact.
        assertEquals("用户7智能体", backend.agents().get(agentId).get("agentName").getAsString());

        CreateAgentFaqRequest faq = new CreateAgentFaqRequest();
        faq.setAgentId(agentId);
        faq.setAnswerContent("蓝色");
        // The FAQ call's data is a Boolean, and the body it sent is the first entry of
        // backend.faqs().
        assertEquals(Boolean.TRUE, call(api.createAgentFaq(faq)).data);
        assertEquals("蓝色", backend.faqs().get(0).get("answerContent").getAsString());

        // presigned URL, then the PUT the screens make
        getUploadUrlResp urls = call(api.getFileSignedUrl("a.webp")).data;
        byte[] file = {1, 2, 3};
        // A new OkHttpClient has no interceptors, so the PUT reaches the backend only because
        // uploadUrl itself addresses it.
        okhttp3.Response put = new OkHttpClient().newCall(new Request.Builder().url(urls.getUploadUrl())
                .put(RequestBody.create(MediaType.parse("application/octet-stream"), file)).build()).execute();
        assertEquals(200, put.code());
        assertArrayEquals(file, backend.uploads().get("a.webp"));
        assertEquals(backend.url() + "/files/a.webp", urls.getUrl());

        // absolute face-check URL, answered with code 200
        FaceDetectRequest face = new FaceDetectRequest();
        face.setImage(Base64.getEncoder().encodeToString(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0}));
        // Both face checks succeed as calls; only isComplete and the message tell the two images
        // apart.
        assertTrue(call(api.getFaceDetect(face)).data.getIsComplete());
        face.setImage("bm90IGFuIGltYWdl");
        FaceDetectResp notFace = call(api.getFaceDetect(face)).data;
        assertFalse(notFace.getIsComplete());
        assertTrue(notFace.getMessage().length() > 0);

        // raw chat reply
        ChatMessageRequest chat = new ChatMessageRequest();
        chat.setQuestion("你平时喜欢做什么？");
        chat.setAnswer("我喜欢爬山");
        // The reply is expected to echo an on-topic answer, while the bare 嗯 draws the prompt to
        // answer the question properly.
        assertTrue(chatReply(chat).contains("我喜欢爬山"));
        chat.setAnswer("嗯");
        assertTrue(chatReply(chat).contains("请正确回复相关问题的答案"));
    }

    /**
     * sendChatMessage yields a raw ResponseBody rather than an HttpResponse envelope, so no code
     * check applies. blockingFirst waits for the body, and the whole JSON is read into
     * ChatMessageResponse.
     */
    private String chatReply(ChatMessageRequest chat) throws Exception {
        ResponseBody body = api.sendChatMessage(chat).blockingFirst();
        return new Gson().fromJson(body.string(), ChatMessageResponse.class).getData();
    }

    @Test
    public void serverErrorCodeReachesOnError() {
        // The backend rejects a null file name. Its code 400 and message reach onError, and
        // onSuccess never runs, so data stays null.
        Rec<getUploadUrlResp> rec = call(api.getFileSignedUrl(null));
        assertEquals(400, rec.code);
        assertEquals("文件名不能为空", rec.msg);
        assertNull(rec.data);
    }

    @Test
    public void errorBranches() {
        ExceptionManager manager = ExceptionManager.getInstance();
        // Each row pairs an HTTP status with the expected code: 404 and 500 both become
        // NetException.SERVER, while 403 is passed on as 403.
        int[][] statuses = {{404, NetException.SERVER}, {500, NetException.SERVER}, {403, 403}};
        for (int[] status : statuses) {
            Rec<Object> rec = new Rec<>();
            // The HttpException is built from a Retrofit error response with an empty body, so no
            // request is made.
            manager.disposeException(new HttpException(Response.error(status[0],
                    ResponseBody.create(null, ""))), rec, RuntimeEnvironment.getApplication());
            assertEquals(status[1], rec.code);
        }
        Rec<Object> timeout = new Rec<>();
        manager.disposeException(new SocketTimeoutException(), timeout, RuntimeEnvironment.getApplication());
        assertEquals(NetException.SYS_TIMEOUT, timeout.code);

        // ApiException: success codes deliver data, others their code and message, none "未知错误"
        assertEquals("ok", observe(new ApiException(envelope(200, "ok"))).data);
        // This envelope fails through onError with show set, unlike an envelope that fails in
        // onNext.
        Rec<String> failed = observe(new ApiException(envelope(7, "bad")));
        assertEquals(7, failed.code);
        assertEquals("bad", failed.msg);
        assertTrue(failed.show);
        Rec<String> empty = observe(new ApiException(null));
        assertEquals(NetException.UNKNOWN, empty.code);
        assertEquals("未知错误", empty.msg);

        // envelopes through onNext: 0 and 200 succeed, other codes become NetException (not shown)
        for (int code : new int[]{0, 200}) {
            Rec<String> ok = new Rec<>();
            new ResultObserver<>(ok, RuntimeEnvironment.getApplication()).onNext(envelope(code, "d"));
            assertEquals("d", ok.data);
        }
        Rec<String> net = new Rec<>();
        new ResultObserver<>(net, RuntimeEnvironment.getApplication()).onNext(envelope(9, "m"));
        assertEquals(9, net.code);
        assertEquals("m", net.msg);
        assertFalse(net.show);
    }

    /**
     * msg and data both hold text, so one string checks the data on success and the message on
     * failure.
     */
    private static HttpResponse<String> envelope(int code, String text) {
        HttpResponse<String> response = new HttpResponse<>();
        response.code = code;
        response.msg = text;
        response.data = text;
        return response;
    }

    /**
     * Hands the exception straight to onError, with no request behind it.
     */
    private static Rec<String> observe(ApiException e) {
        Rec<String> rec = new Rec<>();
        new ResultObserver<>(rec, RuntimeEnvironment.getApplication()).onError(e);
        return rec;
    }

    @Test
    public void servicesAreCachedPerBaseUrl() {
        // The same base URL returns the very same ApiPath instance, so services are cached.
        assertSame(api, RetrofitUtils.getInstance("https://api.sample-host.example/").getService(ApiPath.class));
        // Another base URL gets its own service: under this path the backend has no such endpoint.
        ApiPath other = RetrofitUtils.getInstance("https://api.sample-host.example/missing/").getService(ApiPath.class);
        // The interceptor keeps the path, so the /missing/ prefix reaches the backend, and the
        // failure maps to NetException.SERVER like the 404 and 500 in errorBranches.
        assertEquals(NetException.SERVER, call(other.getAllQuestions()).code);
    }
}
