// Stand-in for the cloud speech SDK (SpeechEngine) and its cloud service, which can't be had here: the user's speech comes from the host (speak), and TTS "plays" by reporting its events.
package com.bytedance.speech.speechengine;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One engine, "asr" or "tts". Messages reach the listener on the context's main looper, in the
 * order they were produced.
 */
public class SpeechEngine {

    public interface SpeechListener {
        void onSpeechMessage(int type, byte[] data, int len);
    }

    public static final String ENGINE_ASR = "asr";
    public static final String ENGINE_TTS = "tts";
    /** Directory into which an ASR session's recording is written when it ends ("" for none). */
    public static final String KEY_REC_PATH = "rec_path";

    public static final int DIRECTIVE_INIT_ENGINE = 1;
    /** ASR: opens a session; TTS: speaks the directive's data. */
    public static final int DIRECTIVE_START_ENGINE = 2;
    public static final int DIRECTIVE_STOP_ENGINE = 3;
    public static final int DIRECTIVE_DESTROY_ENGINE = 4;

    public static final int MESSAGE_TYPE_ENGINE_START = 1001;
    public static final int MESSAGE_TYPE_ENGINE_STOP = 1002;
    public static final int MESSAGE_TYPE_ENGINE_ERROR = 1003;
    public static final int MESSAGE_TYPE_PARTIAL_RESULT = 1201;
    public static final int MESSAGE_TYPE_FINAL_RESULT = 1204;
    public static final int MESSAGE_TYPE_VOLUME_LEVEL = 1600;
    public static final int MESSAGE_TYPE_CONNECTION_CONNECTED = 2301;
    public static final int MESSAGE_TYPE_TTS_SENTENCE_START = 1501;
    public static final int MESSAGE_TYPE_TTS_SENTENCE_END = 1502;
    public static final int MESSAGE_TYPE_TTS_START_PLAYING = 1503;
    public static final int MESSAGE_TYPE_TTS_FINISH_PLAYING = 1504;
    /** Synthesized audio of one sentence (16 kHz, 16-bit mono PCM). */
    public static final int MESSAGE_TYPE_TTS_AUDIO_DATA = 1505;

    private static final int SAMPLE_RATE = 16000;
    private static final List<SpeechEngine> listening = new CopyOnWriteArrayList<>();
    private static String nextError;

    private final String name;
    private final Handler handler;
    /** The token of the TTS playback's messages, which a stop removes; the engine's own go under this. */
    private final Object playback = new Object();
    private SpeechListener listener;
    private String recPath = "";
    private boolean running;
    private long sessionStart;
    private Runnable pendingFinal;

    public SpeechEngine(Context context, String engineName) {
        name = engineName;
        handler = new Handler(context.getMainLooper());
    }

    /**
     * The microphone: every listening ASR session hears the text, as partial results and then a
     * final one. Returns whether any session was listening.
     */
    public static boolean speak(String text) {
        return speak(text, 0);
    }

    /** As speak, with the user falling silent endOfSpeechMs before the final result comes. */
    public static boolean speak(String text, long endOfSpeechMs) {
        for (SpeechEngine engine : listening) {
            engine.hear(text, endOfSpeechMs);
        }
        return !listening.isEmpty();
    }

    /** The service answers its next request (a session, an utterance, a synthesis) with this error. */
    public static void failNext(String message) {
        nextError = message;
    }

    public void setListener(SpeechListener listener) {
        this.listener = listener;
    }

    public void setOptionString(String key, String value) {
        if (KEY_REC_PATH.equals(key)) {
            recPath = value;
        }
    }

    public int sendDirective(int directive, String data) {
        switch (directive) {
            case DIRECTIVE_START_ENGINE:
                if (running) {
                    return 0;
                }
                running = true;
                sessionStart = SystemClock.elapsedRealtime();
                send(MESSAGE_TYPE_ENGINE_START, "{}");
                if (ENGINE_TTS.equals(name)) {
                    synthesize(data);
                } else if (nextError != null) {
                    fail();
                } else {
                    listening.add(this);
                    send(MESSAGE_TYPE_CONNECTION_CONNECTED, "{}");
                    // Nothing but silence reaches this microphone.
                    send(MESSAGE_TYPE_VOLUME_LEVEL, "0");
                }
                break;
            case DIRECTIVE_STOP_ENGINE:
                if (running) {
                    // TTS playback halts; ASR reports what it heard so far.
                    if (ENGINE_TTS.equals(name)) {
                        handler.removeCallbacksAndMessages(playback);
                    } else if (pendingFinal != null) {
                        handler.removeCallbacks(pendingFinal);
                        pendingFinal.run();
                        return 0;
                    }
                    end();
                }
                break;
            case DIRECTIVE_DESTROY_ENGINE:
                handler.removeCallbacksAndMessages(null);
                listening.remove(this);
                running = false;
                listener = null;
                break;
            default:
                break;
        }
        return 0;
    }

    private void hear(String text, long endOfSpeechMs) {
        if (nextError != null) {
            fail();
            return;
        }
        int[] codePoints = text.codePoints().toArray();
        for (int i = 1; i <= codePoints.length; i++) {
            send(MESSAGE_TYPE_PARTIAL_RESULT, result(new String(codePoints, 0, i)));
        }
        pendingFinal = () -> {
            pendingFinal = null;
            send(MESSAGE_TYPE_FINAL_RESULT, result(text));
            end();
        };
        handler.postDelayed(pendingFinal, this, endOfSpeechMs);
    }

    private void synthesize(String text) {
        if (nextError != null) {
            fail();
            return;
        }
        boolean first = true;
        for (String sentence : text.split("(?<=[。！？!?；;])")) {
            if (sentence.trim().isEmpty()) {
                continue;
            }
            String json = json("text", sentence);
            send(MESSAGE_TYPE_TTS_SENTENCE_START, json, playback);
            send(MESSAGE_TYPE_TTS_AUDIO_DATA, new byte[sentence.length() * SAMPLE_RATE / 5], playback);
            if (first) {
                send(MESSAGE_TYPE_TTS_START_PLAYING, "{}", playback);
                first = false;
            }
            send(MESSAGE_TYPE_TTS_SENTENCE_END, json, playback);
        }
        send(MESSAGE_TYPE_TTS_FINISH_PLAYING, "{}", playback);
        // Playing until then: a stop before it halts the rest.
        handler.postDelayed(this::end, playback, 0);
    }

    private void fail() {
        JSONObject error = new JSONObject();
        try {
            error.put("err_code", -1).put("err_msg", nextError);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        nextError = null;
        send(MESSAGE_TYPE_ENGINE_ERROR, error.toString());
        end();
    }

    /** Ends the session: the ASR recording goes to the rec path, then the engine reports its stop. */
    private void end() {
        running = false;
        listening.remove(this);
        if (ENGINE_ASR.equals(name) && !recPath.isEmpty()) {
            writeWav(SystemClock.elapsedRealtime() - sessionStart);
        }
        send(MESSAGE_TYPE_ENGINE_STOP, "{}");
    }

    private void writeWav(long millis) {
        int dataSize = (int) (millis * SAMPLE_RATE / 1000) * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
                .put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)
                .putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        File file = new File(recPath, "asr_" + System.currentTimeMillis() + ".wav");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(header.array());
            out.write(new byte[dataSize]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String result(String text) {
        try {
            return new JSONObject().put("result", new JSONArray().put(new JSONObject().put("text", text))).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String json(String key, String value) {
        try {
            return new JSONObject().put(key, value).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void send(int type, String json) {
        send(type, json, this);
    }

    private void send(int type, String json, Object token) {
        send(type, json.getBytes(StandardCharsets.UTF_8), token);
    }

    private void send(int type, byte[] data, Object token) {
        handler.postDelayed(() -> {
            SpeechListener l = listener;
            if (l != null) {
                l.onSpeechMessage(type, data, data.length);
            }
        }, token, 0);
    }
}
