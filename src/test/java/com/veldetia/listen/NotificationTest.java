/*
 * Checks the media notification and media session that MainActivity keeps in step with the page,
 * and how their controls reach the page. Tests grant the notification permission and start speech.
 * They then call showNotification, updateNotification and hideNotification through the bridge, and
 * read notification 1001 along with fields inside the session. Presses from notification actions
 * or session callbacks must become the TOGGLE, PREV and NEXT scripts. When no activity is alive, a
 * press relaunches the activity, and the relaunch intent carries the action on.
 */
package com.veldetia.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import com.sun.net.httpserver.HttpServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class NotificationTest extends AppTest {
  /**
   * Each control script prefers the page's notification-specific function and falls back to the
   * general one, so pages that define either of them respond.
   */
  private static final String TOGGLE = "if(typeof toggleFromNotif==='function') toggleFromNotif();"
      + " else if(typeof togglePlay==='function') togglePlay()";
  private static final String PREV =
      "if(typeof prevChFromNotif==='function') prevChFromNotif(); else if(typeof prevCh==='function') prevCh()";
  private static final String NEXT =
      "if(typeof nextChFromNotif==='function') nextChFromNotif(); else if(typeof nextCh==='function') nextCh()";

  private Notification notification() {
    return shadowOf(activity.getSystemService(NotificationManager.class)).getNotification(1001);
  }

  /** The media session's own state: Robolectric's MediaController does not reach the session. */
  private Object session() {
    MediaSessionCompat session = ReflectionHelpers.getField(activity, "mediaSession");
    return ReflectionHelpers.getField(session, "mImpl");
  }

  /**
   * Grants POST_NOTIFICATIONS before start, because without it nothing is posted. It then speaks
   * so the notification begins in the playing state.
   */
  private TextToSpeech startPlayingWithNotifications() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    TextToSpeech engine = startReady();
    tts().speak("第一回", 1f, 1f);
    tts().showNotification("西遊記", "第一回");
    runTasks(5);
    return engine;
  }

  @Test
  public void postsRefreshesAndRemovesTheMediaNotification() {
    startPlayingWithNotifications();
    // The five-argument form with an empty cover URL: playing state, with the author shown as sub
    // text.
    tts().updateNotification("西遊記", "第二回", true, "", "吳承恩");
    runTasks(20);
    Notification posted = notification();
    assertEquals("西遊記", posted.extras.getString(Notification.EXTRA_TITLE));
    assertEquals("第二回", posted.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("吳承恩", posted.extras.getString(Notification.EXTRA_SUB_TEXT));
    // Three actions, pressed later as previous, toggle and next. The middle label shows the pause
    // form while playing.
    assertEquals(3, posted.actions.length);
    assertEquals("暫停", posted.actions[1].title);
    assertEquals(0xffe74c3c, posted.color);
    // Ongoing only while playing, and the session must carry the chapter as title, the author as
    // artist and the book as album.
    assertTrue((posted.flags & Notification.FLAG_ONGOING_EVENT) != 0);
    assertNotNull(posted.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
    MediaMetadataCompat meta = ReflectionHelpers.getField(session(), "mMetadata");
    assertEquals("第二回", meta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    assertEquals("吳承恩", meta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
    assertEquals("西遊記", meta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
    PlaybackStateCompat state = ReflectionHelpers.getField(session(), "mPlaybackState");
    assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());

    // The three-argument form marks playback paused, which flips the label, clears the ongoing
    // flag and pauses the session.
    tts().updateNotification("西遊記", "第三回", false);
    runTasks(20);
    assertEquals("第三回", notification().extras.getString(Notification.EXTRA_TEXT));
    assertEquals("播放", notification().actions[1].title);
    assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);
    state = ReflectionHelpers.getField(session(), "mPlaybackState");
    assertEquals(PlaybackStateCompat.STATE_PAUSED, state.getState());
    tts().hideNotification();
    runTasks(20);
    assertNull(notification());
  }

  @Test
  public void postsNothingWithoutThePermission() {
    // Without the granted permission, neither show nor update posts anything.
    startReady();
    tts().showNotification("西遊記", "第一回");
    tts().updateNotification("西遊記", "第二回", true, "", "吳承恩");
    runTasks(20);
    assertNull(notification());
  }

  @Test
  public void coverIsDownloadedAndCutToACircleAndAFailedDownloadStillRefreshes()
      throws Exception {
    // A 300 by 200 PNG served on a free local port. The circular cut is expected to give 200 by
    // 200 album art, the shorter side.
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/cover.png", exchange -> {
      exchange.sendResponseHeaders(200, png.size());
      exchange.getResponseBody().write(png.toByteArray());
      exchange.close();
    });
    server.start();
    String base = "http://127.0.0.1:" + server.getAddress().getPort();
    try {
      startPlayingWithNotifications();
      tts().updateNotification("西遊記", "第二回", true, base + "/cover.png", "吳承恩");
      // The download finishes off the main thread, so the test polls up to 100 times at 50 ms
      // each, running main tasks each round until the icon appears.
      for (int i = 0; i < 100 && notification().getLargeIcon() == null; i++) {
        Thread.sleep(50);
        runTasks(20);
      }
      assertNotNull(notification().getLargeIcon());
      MediaMetadataCompat meta = ReflectionHelpers.getField(session(), "mMetadata");
      assertEquals(200, meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getWidth());
      assertEquals(200, meta.getBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART).getHeight());

      tts().hideNotification();
      runTasks(20);
      // A path the server does not serve must still post the refreshed text, with no large icon.
      tts().updateNotification("西遊記", "第三回", true, base + "/missing.png", "吳承恩");
      for (int i = 0; i < 100 && notification() == null; i++) {
        Thread.sleep(50);
        runTasks(20);
      }
      assertEquals("第三回", notification().extras.getString(Notification.EXTRA_TEXT));
      assertNull(notification().getLargeIcon());
    } finally {
      // Stops the server even when an assertion fails.
      server.stop(0);
    }
  }

  @Test
  public void notificationAndMediaSessionControlsReachThePage() throws Exception {
    TextToSpeech engine = startPlayingWithNotifications();
    Notification posted = notification();
    clearPage();
    // Pressing the middle action while speaking stops the engine without onTTSDone, switches the
    // label to the play form and sends TOGGLE.
    posted.actions[1].actionIntent.send();
    runTasks(20);
    assertTrue(shadowOf(engine).isStopped());
    assertFalse(sent("onTTSDone()"));
    assertEquals("播放", notification().actions[1].title);
    assertTrue(sent(TOGGLE));
    posted.actions[0].actionIntent.send();
    posted.actions[2].actionIntent.send();
    runTasks(20);
    assertTrue(sent(PREV));
    assertTrue(sent(NEXT));

    // The callback is read from the session's implementation. Stop must send nothing, while play,
    // previous and next must each send exactly their own script, in that order.
    MediaSessionCompat.Callback buttons =
        ReflectionHelpers.callInstanceMethod(session(), "getCallback");
    clearPage();
    buttons.onStop();
    runTasks(20);
    assertFalse(sent(TOGGLE));
    buttons.onPlay();
    buttons.onSkipToPrevious();
    buttons.onSkipToNext();
    runTasks(20);
    assertEquals(List.of(TOGGLE, PREV, NEXT), Page.scripts);
  }

  @Test
  public void anActionWithNoLiveActivityRelaunchesItWhichHandsItOn() throws Exception {
    startPlayingWithNotifications();
    Notification posted = notification();
    // With the activity destroyed, pressing next must start MainActivity in a new task. Starting
    // with that intent sends NEXT, and a new intent whose action is the previous one sends PREV.
    controller.pause().stop().destroy();
    posted.actions[2].actionIntent.send();
    runTasks(20);
    Intent relaunch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
    assertTrue((relaunch.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    clearPage();
    start(relaunch);
    runTasks(20);
    assertTrue(sent(NEXT));
    controller.newIntent(new Intent(relaunch).setAction("com.veldetia.listen.ACTION_PREV"));
    runTasks(20);
    assertTrue(sent(PREV));
  }

  @Test
  public void lifecycleReachesThePageAndDestroyReleasesEverything() {
    TextToSpeech engine = startPlayingWithNotifications();
    // Start already sends the resume hook, and pause sends the pause hook.
    assertTrue(sent("if(typeof window.onAndroidResume==='function') window.onAndroidResume()"));
    Object session = session();
    controller.pause();
    runTasks(20);
    assertTrue(sent("if(typeof window.onAndroidPause==='function') window.onAndroidPause()"));
    // Destroy must shut down the engine, remove the notification, destroy the session and clear
    // the static instance.
    controller.stop().destroy();
    assertTrue(shadowOf(engine).isShutdown());
    assertNull(notification());
    assertTrue(ReflectionHelpers.<Boolean>getField(session, "mDestroyed"));
    assertNull(MainActivity.instance);
  }
}
