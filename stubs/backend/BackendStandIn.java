// Stand-in for the app's HTTP backend (FAQ list, agents, agent FAQs, face check, presigned upload, chat): a local server on 127.0.0.1.
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Keeps what it is sent (agents, FAQ records, uploaded files) and answers from it. Replies use the
 * envelope {code, message, data}. Face check and chat reply are computed from the request.
 */
public class BackendStandIn {

    public static final String REPEAT = "请正确回复相关问题的答案";

    private final AtomicLong nextAgentId = new AtomicLong(1000);
    private final Map<Long, JsonObject> agents = new ConcurrentHashMap<>();
    private final List<JsonObject> faqs = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    private final JsonArray questions;
    private final HttpServer server;

    private BackendStandIn() throws IOException {
        try (Reader reader = new InputStreamReader(
                BackendStandIn.class.getResourceAsStream("/backend/faq-questions.json"), StandardCharsets.UTF_8)) {
            questions = JsonParser.parseReader(reader).getAsJsonArray();
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    /** Loads the FAQ questions and listens on a free port of 127.0.0.1. */
    public static BackendStandIn start() throws IOException {
        BackendStandIn backend = new BackendStandIn();
        backend.server.start();
        return backend;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Created agents by id, as sent. */
    public Map<Long, JsonObject> agents() {
        return agents;
    }

    /** Saved agent FAQ records, as sent. */
    public List<JsonObject> faqs() {
        return faqs;
    }

    /** Uploaded files by name. */
    public Map<String, byte[]> uploads() {
        return uploads;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        switch (path) {
            case "/app-api/ai/app-faq/list":
                reply(exchange, 0, "", questions);
                return;
            case "/app-api/ai/app-agent/create": {
                long id = nextAgentId.getAndIncrement();
                agents.put(id, json(body));
                reply(exchange, 0, "", new JsonPrimitive(id));
                return;
            }
            case "/app-api/ai/app-agent-faq/create":
                faqs.add(json(body));
                reply(exchange, 0, "", new JsonPrimitive(true));
                return;
            case "/face-api/v1/face/pipeline/check-completeness": {
                // The face service answers with code 200.
                boolean complete = isImage(json(body).get("image"));
                JsonObject data = new JsonObject();
                data.addProperty("is_complete", complete);
                data.addProperty("message", complete ? "人脸完整" : "未检测到完整人脸，请正对屏幕");
                reply(exchange, 200, "success", data);
                return;
            }
            case "/app-api/infra/file/presigned-url": {
                String name = query(exchange, "name");
                if (name == null || name.isEmpty()) {
                    reply(exchange, 400, "文件名不能为空", JsonNull.INSTANCE);
                    return;
                }
                JsonObject data = new JsonObject();
                data.addProperty("uploadUrl", url() + "/files/" + name + "?signature=" + UUID.randomUUID());
                data.addProperty("url", url() + "/files/" + name);
                reply(exchange, 0, "", data);
                return;
            }
            case "/app-api/im/app-common/question/submit": {
                JsonObject request = json(body);
                String question = text(request.get("question"));
                String answer = text(request.get("answer")).trim();
                String chat = answer.length() <= 1
                        ? "没有听清您的回答，" + REPEAT + "：" + question
                        : "好的，关于“" + question + "”，您的回答是“" + answer + "”，我记下了。";
                reply(exchange, 0, "", new JsonPrimitive(chat));
                return;
            }
            default:
                break;
        }
        if (path.startsWith("/files/")) {
            String name = path.substring("/files/".length());
            if ("PUT".equals(exchange.getRequestMethod())) {
                uploads.put(name, body);
                send(exchange, 200, new byte[0]);
                return;
            }
            if (uploads.containsKey(name)) {
                send(exchange, 200, uploads.get(name));
                return;
            }
        }
        send(exchange, 404, "not found".getBytes(StandardCharsets.UTF_8));
    }

    /** A JPEG, PNG or WebP header after Base64 decoding. */
    private static boolean isImage(JsonElement image) {
        byte[] b;
        try {
            b = Base64.getDecoder().decode(text(image));
        } catch (IllegalArgumentException e) {
            return false;
        }
        String head = new String(b, 0, Math.min(b.length, 12), StandardCharsets.ISO_8859_1);
        return head.startsWith("\u00FF\u00D8\u00FF") || head.startsWith("\u0089PNG")
                || (head.startsWith("RIFF") && head.startsWith("WEBP", 8));
    }

    private static String text(JsonElement element) {
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    private static JsonObject json(byte[] body) {
        return JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv[0].equals(key) && kv.length == 2) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, int code, String message, JsonElement data) throws IOException {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        envelope.add("data", data);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, 200, envelope.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
