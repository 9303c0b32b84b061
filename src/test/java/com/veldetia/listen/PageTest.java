/*
 * Checks page-facing services other than speech: volume set as a fraction, the file picker behind
 * file inputs, and web permission requests. A file input goes through the WebChromeClient to an
 * activity started for request code 9001, and that activity's result is handed to the page's
 * callback. Permission requests are granted or denied by the origin they come from.
 */
package com.veldetia.listen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class PageTest extends AppTest {
  @Test
  public void volumeIsAFractionOfTheMusicStreamMaximum() {
    start();
    AudioManager audio = activity.getSystemService(AudioManager.class);
    int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
    tts().setVolume(0.5f);
    assertEquals(Math.round(0.5f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    tts().setVolume(0.2f);
    assertEquals(Math.round(0.2f * max), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  /**
   * Fixed parameters of a generic single-file input that accepts any type.
   */
  private static final WebChromeClient.FileChooserParams FILE_INPUT =
      new WebChromeClient.FileChooserParams() {
        @Override public Intent createIntent() {
          return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
        @Override public int getMode() { return MODE_OPEN; }
        @Override public String[] getAcceptTypes() { return new String[] {"*/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
      };

  private final List<Uri[]> answers = new ArrayList<>();

  /**
   * onShowFileChooser must return true once a picker is started, and the started request must use
   * code 9001.
   */
  private Intent choose(WebChromeClient chrome, List<Uri[]> into) {
    assertTrue(chrome.onShowFileChooser(webView, into::add, FILE_INPUT));
    return startedForResult(9001);
  }

  @Test
  public void fileInputOpensAPickerAndGetsItsAnswer() {
    start();
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    Uri picked = Uri.parse("content://media/external/images/7");
    // A picked item reaches the callback as a one-element array, and a cancel reaches it as null.
    shadowOf(activity).receiveResult(choose(chrome, answers), Activity.RESULT_OK,
        new Intent().setData(picked));
    assertArrayEquals(new Uri[] {picked}, answers.get(0));
    shadowOf(activity).receiveResult(choose(chrome, answers), Activity.RESULT_CANCELED, null);
    assertEquals(null, answers.get(1));

    // Opening a second chooser while one is still pending answers the first with null, exactly
    // once.
    List<Uri[]> pending = new ArrayList<>();
    choose(chrome, pending);
    choose(chrome, answers);
    assertEquals(1, pending.size());
    assertEquals(null, pending.get(0));
  }

  @Test
  public void withNoPickerAppTheChooserIsNotShownAndTheCallbackNotKept() {
    start();
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    // checkActivities makes starting an unresolvable intent fail. The chooser then returns false,
    // and the dropped callback is never called, even when a later chooser completes.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    List<Uri[]> dropped = new ArrayList<>();
    assertFalse(chrome.onShowFileChooser(webView, dropped::add, FILE_INPUT));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
    choose(chrome, answers);
    assertTrue(dropped.isEmpty());
  }

  /**
   * Records the outcome, and always asks for both camera and microphone capture.
   */
  private static class Request extends PermissionRequest {
    final Uri origin;
    String[] granted;
    boolean denied;

    Request(String origin) { this.origin = Uri.parse(origin); }

    @Override public Uri getOrigin() { return origin; }
    @Override public String[] getResources() {
      return new String[] {RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE};
    }
    @Override public void grant(String[] resources) { granted = resources; }
    @Override public void deny() { denied = true; }
  }

  @Test
  public void pagePermissionsAreGrantedToTheAppsOwnOriginOnly() {
    start();
    WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
    // Only the bridge's own local URL receives the full grant. Any other origin is denied and
    // granted nothing, even localhost on another port.
    Request own = new Request(activity.getBridge().getLocalUrl());
    chrome.onPermissionRequest(own);
    assertArrayEquals(own.getResources(), own.granted);
    for (String other : new String[] {"https://example.com", "http://localhost:8080"}) {
      Request foreign = new Request(other);
      chrome.onPermissionRequest(foreign);
      assertTrue(foreign.denied);
      assertEquals(null, foreign.granted);
    }
  }
}
