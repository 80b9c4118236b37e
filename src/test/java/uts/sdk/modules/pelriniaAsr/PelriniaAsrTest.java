/*
 * Drives AsrManager and TtsManagerByJs against SpeechEngine, whose messages are posted to the main
 * looper, so each test idles the looper before reading what was recorded. Kotlin callbacks (rec)
 * and UTS callbacks (js) both append name:payload strings to one events list, which is compared in
 * full against the expected order. SpeechEngine.speak plays the user's voice, and failNext makes
 * the next service request fail.
 */
package uts.sdk.modules.pelriniaAsr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.bytedance.speech.speechengine.SpeechEngine;

import io.dcloud.uts.UTSAndroid;
import io.dcloud.uts.UTSCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PelriniaAsrTest {
    /**
     * Shared by both callback builders; the tests clear it between phases.
     */
    private final List<String> events = new ArrayList<>();

    private <T> Function1<T, Unit> rec(String name, Function<T, String> payload) {
        // Kotlin function types expect Unit back, hence the explicit Unit.INSTANCE.
        return d -> {
            events.add(name + ":" + payload.apply(d));
            return Unit.INSTANCE;
        };
    }

    private void idle() {
        // Runs every message posted to the main looper, which delivers the engine's queued
        // messages to the listeners.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void asrManagerDeliversEngineMessagesThroughSpeechListenerImpl() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File recDir = Files.createTempDirectory("rec").toFile();
        AsrManager asr = new AsrManager();
        asr.set_onEngineStartCallBack(rec("start", OnEngineStartCallBackData::getData));
        asr.set_onConnectionConnectedCallBack(rec("connected", OnConnectionConnectedCallBackData::getData));
        asr.set_onVolumeLevelCallBack(rec("volume", OnVolumeLevelCallBackData::getData));
        asr.set_onPartialResultCallBack(rec("partial", OnPartialResultCallBackData::getText));
        // The final payload joins the callback's text with the text extracted from its raw JSON,
        // so both halves must read 我叫小明.
        asr.set_onFinalResultCallBack(rec("final", d -> d.getText() + " " + asr.extractTextFromJson(d.getData())));
        asr.set_onEngineStopCallBack(rec("stop", OnEngineStopCallBackData::getData));
        asr.set_onEngineErrorCallBack(rec("error", OnEngineErrorCallBackData::getData));
        asr.initEnvironment(activity);
        // With a rec path set, the session writes a WAV file there when it ends, which is checked
        // below.
        asr.setRecPath(recDir.getPath());

        // Spoken before start, so no session is listening and no event results.
        SpeechEngine.speak("没人在听");
        asr.start();
        idle();
        // Four code points give four partial results, one per growing prefix, then the final
        // result and the stop.
        SpeechEngine.speak("我叫小明");
        idle();
        assertEquals(Arrays.asList("start:{}", "connected:{}", "volume:0", "partial:我", "partial:我叫",
                "partial:我叫小", "partial:我叫小明", "final:我叫小明 我叫小明", "stop:{}"), events);
        File[] wavs = recDir.listFiles((d, n) -> n.endsWith(".wav"));
        assertEquals(1, wavs.length);
        byte[] wav = Files.readAllBytes(wavs[0].toPath());
        // RIFF at offset 0 and WAVE at offset 8 are the fixed tags of a WAV header.
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVE", new String(wav, 8, 4, "US-ASCII"));

        // An error from the service ends the session; unreadable JSON gives no text.
        events.clear();
        asr.start();
        // Set after start, so the session opens normally and the error hits the speech that
        // follows.
        SpeechEngine.failNext("network down");
        SpeechEngine.speak("你好");
        idle();
        assertEquals("start:{}", events.get(0));
        // Indices 1 and 2 hold connected and volume; the error comes fourth and the stop after it.
        assertTrue(events.get(3), events.get(3).startsWith("error:") && events.get(3).contains("network down"));
        assertEquals("stop:{}", events.get(4));
        assertEquals("", asr.extractTextFromJson("not json"));
        asr.destroy();
    }

    @Test
    public void ttsManagerByJsPlaysReportsStopsAndDestroys() {
        UTSAndroid.setUniActivity(Robolectric.buildActivity(Activity.class).setup().get());
        TtsManagerByJs tts = new TtsManagerByJs();
        tts.initEnvironmentByJs();
        // Each callback goes through js below, which shows byte arrays as audio and other payloads
        // as the text field of their JSON, empty when there is none.
        tts.onTTSStartCallBackByJs(js("start", tts));
        tts.onTTSStopCallBackByJs(js("stop", tts));
        tts.onTTSErrorCallBackByJs(js("error", tts));
        tts.onTTSSentenceStartCallBackByJs(js("sentenceStart", tts));
        tts.onTTSSentenceEndCallBackByJs(js("sentenceEnd", tts));
        tts.onTTSResponseCallBackByJs(js("response", tts));
        tts.onTTSStartPlayAudioCallBackByJs(js("startPlay", tts));
        tts.onTTSFinishPlayAudioCallBackByJs(js("finishPlay", tts));

        // The text splits after 。 and ！ into two sentences; startPlay follows only the first
        // sentence's audio, and finishPlay and stop close the run.
        tts.startByJs("你好。再见！");
        idle();
        assertEquals(Arrays.asList("start:", "sentenceStart:你好。", "response:audio", "startPlay:",
                "sentenceEnd:你好。", "sentenceStart:再见！", "response:audio", "sentenceEnd:再见！",
                "finishPlay:", "stop:"), events);

        // stop right after start: the engine start arrives, the playback halts; an error from the
        // service is reported; after destroy nothing plays.
        events.clear();
        tts.startByJs("很长的一段话。");
        // Stopped before the looper runs: the sentence messages are dropped, while the engine's
        // own start and stop still arrive.
        tts.stopByJs();
        idle();
        // This synthesis fails: start, then an error whose JSON has no text field (so error: is
        // empty), then stop.
        SpeechEngine.failNext("quota");
        tts.startByJs("你好。");
        idle();
        tts.destroyByJs();
        // After destroy this start delivers nothing, as the final list shows.
        tts.startByJs("你好。");
        idle();
        assertEquals(Arrays.asList("start:", "stop:", "start:", "error:", "stop:"), events);
        assertEquals("你好", tts.extractTextFromJsonByJs("{\"text\":\"你好\"}"));
        assertEquals("", tts.extractTextFromJsonByJs("<xml/>"));
    }

    private UTSCallback js(String name, TtsManagerByJs tts) {
        return new UTSCallback() {
            @Override
            public Object invoke(Object... args) {
                Object data = args[0];
                // Every payload that is not a byte array is cast to String.
                events.add(name + ":" + (data instanceof byte[] ? "audio" : tts.extractTextFromJsonByJs((String) data)));
                return null;
            }
        };
    }
}
