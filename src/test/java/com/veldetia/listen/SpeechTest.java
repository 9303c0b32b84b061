/*
 * Checks the speech bridge: rate and pitch limits, voice choice, word and end callbacks,
 * readiness, voice listing and the wake lock used for AI. Voices are added to the engine before
 * start. Most tests report the engine ready through its init listener before speaking, because
 * speech asked for earlier is dropped.
 */
package com.veldetia.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import java.util.Locale;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

public class SpeechTest extends AppTest {
  /**
   * The listing reports local as the opposite of the network flag given here.
   */
  private static Voice voice(String name, Locale locale, boolean network) {
    return new Voice(name, locale, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, network, null);
  }

  @Test
  public void speaksOneSegmentClampedAndReportsWordsAndEnd() {
    ShadowTextToSpeech.addVoice(voice("zh-tw-a", Locale.TAIWAN, false));
    ShadowTextToSpeech.addVoice(voice("zh-tw-b", Locale.TAIWAN, true));
    TextToSpeech engine = startReady();
    // The engine receives the values times 100, held within limits here: rate 6 gives 400 and
    // pitch 0 gives 10, while later 0.05 gives 10 and pitch 3 gives 200.
    tts().speak("從前有座山", 6f, 0f);
    Bundle params = ReflectionHelpers.getField(engine, "mParams");
    assertEquals(400, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    assertEquals(10, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    assertEquals("從前有座山", shadowOf(engine).getLastSpokenText());
    runTasks(20);
    assertTrue(sent("onTTSDone()"));
    // A range from 2 to 5 is reported as start 2 with length 3.
    shadowOf(engine).getUtteranceProgressListener().onRangeStart("u1", 2, 5, 0);
    runTasks(20);
    assertTrue(sent("onTTSWord(2,3)"));

    tts().speakWithVoice("山上有座廟", "zh-tw-b", 0.05f, 3f);
    assertEquals("zh-tw-b", shadowOf(engine).getCurrentVoice().getName());
    assertEquals("山上有座廟", shadowOf(engine).getLastSpokenText());
    params = ReflectionHelpers.getField(engine, "mParams");
    assertEquals(10, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    assertEquals(200, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
  }

  @Test
  public void speaksNothingBeforeTheEngineIsReadyOrForEmptyTextAndFallsBackToChinese() {
    start();
    // Asked before init, nothing is spoken. With no Taiwan language made available, the engine is
    // expected to fall back to Chinese.
    tts().speak("太早", 1f, 1f);
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    assertNull(shadowOf(engine).getLastSpokenText());
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertEquals(Locale.CHINESE, shadowOf(engine).getCurrentLanguage());
    // Empty text speaks nothing through either method.
    tts().speak("", 1f, 1f);
    tts().speakWithVoice("", "zh-tw-a", 1f, 1f);
    assertNull(shadowOf(engine).getLastSpokenText());
  }

  @Test
  public void stopSilencesTheStoppedUtterance() {
    TextToSpeech engine = startReady();
    // Stopping mid-utterance stops the engine and sends no onTTSDone.
    tts().speak("說到一半", 1f, 1f);
    tts().stop();
    runTasks(20);
    assertTrue(shadowOf(engine).isStopped());
    assertFalse(sent("onTTSDone()"));
  }

  @Test
  public void voicesAreListedOnceTheEngineIsReady() throws Exception {
    ShadowTextToSpeech.addVoice(voice("zh-tw-a", Locale.TAIWAN, false));
    ShadowTextToSpeech.addVoice(voice("zh-cn-b", Locale.SIMPLIFIED_CHINESE, true));
    start();
    // Before the engine is ready, the list is an empty JSON array.
    assertEquals("[]", tts().getVoices());
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
        .onInit(TextToSpeech.SUCCESS);
    JSONArray voices = new JSONArray(tts().getVoices());
    assertEquals(2, voices.length());
    for (int i = 0; i < 2; i++) {
      boolean taiwan = voices.getJSONObject(i).getString("name").equals("zh-tw-a");
      // Each entry carries its locale as a language tag, and local is true only for the voice that
      // needs no network.
      assertEquals(taiwan ? "zh-TW" : "zh-CN", voices.getJSONObject(i).getString("lang"));
      assertEquals(taiwan, voices.getJSONObject(i).getBoolean("local"));
    }
  }

  @Test
  public void aiWakeLockIsKeptWhileSpeechPlays() {
    startReady();
    tts().acquireAIWake();
    PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
    assertTrue(lock.isHeld());
    tts().releaseAIWake();
    assertFalse(lock.isHeld());
    // Once speech is playing, releasing the AI wake lock keeps it held.
    tts().speak("朗讀中", 1f, 1f);
    tts().releaseAIWake();
    assertTrue(lock.isHeld());
  }
}
