/*
 * Checks what MainActivity sets up on start: WebView settings, the notification channel and its
 * permission request, both bridges, speech readiness and the bottom banner.
 */
package com.veldetia.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import com.google.android.gms.ads.AdView;
import java.util.Locale;
import org.junit.Test;
import org.robolectric.shadows.ShadowTextToSpeech;

public class StartTest extends AppTest {
  @Test
  public void startsOnCapacitorsBridgeWithSpeechChannelAndBanner() {
    // With Taiwan Chinese available, the ready engine is expected to choose it rather than the
    // plain Chinese fallback.
    ShadowTextToSpeech.addLanguageAvailability(Locale.TAIWAN);
    start();
    WebSettings settings = webView.getSettings();
    assertTrue(settings.getJavaScriptEnabled());
    assertTrue(settings.getDomStorageEnabled());
    assertFalse(settings.getMediaPlaybackRequiresUserGesture());
    assertTrue(settings.getAllowFileAccess());
    NotificationManager notifications = activity.getSystemService(NotificationManager.class);
    assertNotNull(notifications.getNotificationChannel("story_player"));
    assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]
        .equals(Manifest.permission.POST_NOTIFICATIONS));
    assertNotNull(shadowOf(webView).getJavascriptInterface("AndroidGoogleAuth"));

    // The bridge reports not ready until init succeeds. The 100 tasks let the ready script reach
    // the page.
    assertFalse(tts().isReady());
    TextToSpeech engine = ShadowTextToSpeech.getLastTextToSpeechInstance();
    shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
    runTasks(100);
    assertTrue(tts().isReady());
    assertEquals(Locale.TAIWAN, shadowOf(engine).getCurrentLanguage());
    assertTrue(sent("if(typeof onTTSReady==='function') onTTSReady()"));

    // Finds any AdView child of the content frame, which must be anchored at the bottom.
    AdView banner = null;
    FrameLayout content = activity.findViewById(android.R.id.content);
    for (int i = 0; i < content.getChildCount(); i++) {
      if (content.getChildAt(i) instanceof AdView) banner = (AdView) content.getChildAt(i);
    }
    assertNotNull(banner);
    assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
  }
}
