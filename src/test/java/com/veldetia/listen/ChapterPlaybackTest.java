/*
 * Checks chapter-by-chapter playback. The page hands over chapters as JSON through loadChapters,
 * and speech starts from the saved character position. At each chapter's end the activity asks the
 * page for the next chapter by running getChapterForJava and reading the stringified reply. Tests
 * answer that question through the recorded callback, then check what the engine spoke and which
 * scripts reached the page.
 */
package com.veldetia.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;

public class ChapterPlaybackTest extends AppTest {
  /**
   * The question for chapter 5 follows from startIdx 4, and it is matched by exact text.
   */
  private static final String ASK_FOR_CHAPTER_5 =
      "JSON.stringify(typeof getChapterForJava==='function' ? getChapterForJava(5) : null)";
  private static final String ENDED =
      "if(typeof onJavaPlaybackEnded==='function') onJavaPlaybackEnded()";

  /**
   * Options are appended before the closing brace, so they must start with a comma. charPos 2
   * skips two of the six characters, so speech starts at 丙 and reads 丙丁戊己.
   */
  private static String chapters(String options) {
    return "{\"chapters\":[{\"title\":\"第四章\",\"content\":\"甲乙丙丁戊己\"}],\"startIdx\":4,"
        + "\"charPos\":2,\"bookTitle\":\"西遊記\",\"authorName\":\"吳承恩\"" + options + "}";
  }

  /** Answers the page's last getChapterForJava question as WebView hands back JSON.stringify. */
  private static void answer(String chapterJson) {
    // Answers through the callback stored at the same index as the last matching script. A null
    // chapter arrives as the quoted string "null", and a chapter arrives as its JSON quoted once
    // more, as evaluateJavascript returns a stringified value.
    int asked = Page.scripts.lastIndexOf(ASK_FOR_CHAPTER_5);
    Page.callbacks.get(asked).onReceiveValue(
        chapterJson == null ? "\"null\"" : JSONObject.quote(chapterJson));
  }

  @Test
  public void playsTheChaptersInTurnUntilThePageHasNoMore() {
    TextToSpeech engine = startReady();
    tts().loadChapters(chapters(""));
    assertEquals("丙丁戊己", shadowOf(engine).getLastSpokenText());
    runTasks(20);
    answer("{\"idx\":5,\"title\":\"第五章\",\"content\":\"庚辛壬癸\"}");
    runTasks(20);
    assertTrue(sent("if(typeof onChapterChanged==='function') onChapterChanged(5)"));
    assertEquals("庚辛壬癸", shadowOf(engine).getLastSpokenText());
    assertTrue(sent(
        "JSON.stringify(typeof getChapterForJava==='function' ? getChapterForJava(6) : null)"));
    assertFalse(sent(ENDED));

    // Once a chapter run has ended, a single segment must report onTTSDone and never ask for a
    // chapter, whichever speak method starts it.
    for (Runnable segment : new Runnable[] {
        () -> tts().speak("單段", 1f, 1f), () -> tts().speakWithVoice("另一段", "", 1f, 1f)}) {
      clearPage();
      tts().loadChapters(chapters(""));
      runTasks(20);
      answer(null);
      runTasks(20);
      assertTrue(sent(ENDED));
      assertFalse(sent("onTTSDone()"));

      clearPage();
      segment.run();
      runTasks(20);
      assertTrue(sent("onTTSDone()"));
      assertFalse(sent(ASK_FOR_CHAPTER_5));
    }
  }

  @Test
  public void loopRepeatsTheChapterAndAutoNextOffEndsIt() {
    TextToSpeech engine = startReady();
    tts().loadChapters(chapters(",\"loop\":true"));
    // With loop on, each end restarts the chapter at the same offset, so a dozen tasks give at
    // least three utterances and no question.
    runTasks(12);
    List<String> spoken = shadowOf(engine).getSpokenTextList();
    assertTrue(spoken.size() >= 3);
    assertEquals("丙丁戊己", spoken.get(spoken.size() - 1));
    assertFalse(sent(ASK_FOR_CHAPTER_5));

    // With both switches off, the next end sends the ended script without asking for chapter 5.
    tts().setLoopChapter(false);
    tts().setAutoNext(false);
    runTasks(20);
    assertTrue(sent(ENDED));
    assertFalse(sent(ASK_FOR_CHAPTER_5));
  }

  @Test
  public void emptyContentEndsAndJsonWithoutChaptersChangesNothing() {
    TextToSpeech engine = startReady();
    // JSON without a chapters array speaks nothing.
    tts().loadChapters("{\"startIdx\":4,\"bookTitle\":\"西遊記\"}");
    assertNull(shadowOf(engine).getLastSpokenText());
    tts().loadChapters(chapters(",\"autoNext\":false"));
    // setAutoNext(true) overrides autoNext false from the JSON, so the question is still asked.
    // The empty chapter then ends playback after the single utterance.
    tts().setAutoNext(true);
    runTasks(20);
    answer("{\"idx\":5,\"title\":\"第五章\",\"content\":\"\"}");
    runTasks(20);
    assertTrue(sent(ENDED));
    assertEquals(1, shadowOf(engine).getSpokenTextList().size());
  }
}
