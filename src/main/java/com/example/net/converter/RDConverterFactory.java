/*
 * Retrofit converter factory. Request bodies become JSON through the given Gson, and responses are
 * read only when the declared type is HttpResponse<T>. Such a body is parsed as one JSON object,
 * and code, msg and data are taken by the HttpResultParams keys. data is converted to T, and a
 * code other than RES_SUCCEED is thrown as an ApiException that holds the filled envelope.
 */
package com.example.net.converter;

import com.example.net.entity.HttpResponse;
import com.example.net.entity.HttpResultParams;
import com.example.net.exception.ApiException;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.annotation.Annotation;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * 请求体转为 JSON；返回体按 HttpResultParams 的 key 读成 HttpResponse
 */
public class RDConverterFactory extends Converter.Factory {

    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
    private final Gson gson;

    private RDConverterFactory(Gson gson) {
        this.gson = gson;
    }

    public static RDConverterFactory create(Gson gson) {
        return new RDConverterFactory(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations,
                                                          Annotation[] methodAnnotations, Retrofit retrofit) {
        // Serializes with the declared type, not the runtime class, so generic parameter types
        // keep their element types.
        return value -> RequestBody.create(JSON, gson.toJson(value, type));
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (!(type instanceof ParameterizedType) || ((ParameterizedType) type).getRawType() != HttpResponse.class) {
            // Returning null makes Retrofit ask the next converter factory, so it handles other
            // return types such as a raw ResponseBody.
            return null;
        }
        // For HttpResponse<List<QuestionItem>> this is List<QuestionItem>.
        Type dataType = ((ParameterizedType) type).getActualTypeArguments()[0];
        return body -> {
            try {
                JsonObject json = JsonParser.parseString(body.string()).getAsJsonObject();
                HttpResponse<Object> response = new HttpResponse<>();
                // An envelope without the code key fails here, because get returns null.
                response.code = json.get(HttpResultParams.RES_CODE).getAsInt();
                JsonElement msg = json.get(HttpResultParams.RES_MSG);
                // An absent msg and a JSON-null msg both leave msg null.
                response.msg = msg == null || msg.isJsonNull() ? null : msg.getAsString();
                // A missing data key gives null data.
                response.data = gson.fromJson(json.get(HttpResultParams.RES_DATA), dataType);
                // ResultObserver takes a failed envelope with code 200 as success, others as errors.
                if (response.code != HttpResultParams.RES_SUCCEED) {
                    throw new ApiException(response);
                }
                return response;
            } finally {
                // Runs on success, on a parse failure and on ApiException alike, so the body is
                // released in every case.
                body.close();
            }
        };
    }
}
