package com.veldetia.listen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity as Android does and plays the page: its bridge objects and its scripts. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.Page.class)
public abstract class AppTest {
  /** Every script that the native side runs on the page, in order. */
  @Implements(WebView.class)
  public static class Page extends ShadowWebView {
    static final List<String> scripts = new ArrayList<>();
    static final List<ValueCallback<String>> callbacks = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      scripts.add(script);
      callbacks.add(callback);
      super.evaluateJavascript(script, callback);
    }
  }

  protected ActivityController<MainActivity> controller;
  protected MainActivity activity;
  protected WebView webView;

  @Before
  public void clearPage() {
    Page.scripts.clear();
    Page.callbacks.clear();
  }

  protected MainActivity start() {
    return start(null);
  }

  /** Starts MainActivity as Android does with this launch intent. */
  protected MainActivity start(Intent intent) {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
    return activity;
  }

  /** Starts the activity and reports its speech engine ready. */
  protected TextToSpeech startReady() {
    start();
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    shadowOf(Looper.getMainLooper()).idle();
    return engine;
  }

  protected MainActivity.TTSBridge tts() {
    return (MainActivity.TTSBridge) shadowOf(webView).getJavascriptInterface("AndroidTTS");
  }

  /**
   * Runs the main looper's tasks, delayed ones too, at most max of them: a looping chapter never
   * runs out.
   */
  protected static void runTasks(int max) {
    ShadowLooper looper = shadowOf(Looper.getMainLooper());
    for (int i = 0; i < max; i++) {
      if (!looper.isIdle()) {
        looper.runOneTask();
      } else if (!looper.getNextScheduledTaskTime().isZero()) {
        looper.runToNextTask();
      } else {
        return;
      }
    }
  }

  /** The intent that the activity last started for a result, checked for its request code. */
  protected Intent startedForResult(int requestCode) {
    ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(requestCode, started.requestCode);
    return started.intent;
  }

  protected static boolean sent(String script) {
    return Page.scripts.contains(script);
  }
}
