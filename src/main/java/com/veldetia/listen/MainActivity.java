/*
 * Runs a story-reading app inside a Capacitor WebView and adds the native services the page drives
 * through two JavaScript interfaces, AndroidTTS and AndroidGoogleAuth. These services are
 * text-to-speech with optional chapter-to-chapter continuation, a media session with a media-style
 * notification, rewarded and banner ads, and Google sign-in through Firebase Auth. The native side
 * reports back by evaluating global page functions such as onTTSDone, onAdResult and
 * onGoogleSignInSuccess. The current book, chapter, author and cover fields feed both the media
 * session and the notification. Notification buttons send broadcasts to NotifReceiver, which
 * forwards them to the static instance, or relaunches the activity so handleIntent can act on
 * them.
 */
package com.veldetia.listen;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAdLoadCallback;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BridgeActivity {

  /**
   * The same id is used to create the channel and to build each notification, so on Android O and
   * later the notification only appears on this channel.
   */
  private static final String CHANNEL_ID = "story_player";
  /**
   * There is a single notification id, so each notify call replaces the previous player
   * notification, and cancel in hideNotification or onDestroy removes it.
   */
  private static final int    NOTIF_ID   = 1001;
  /**
   * This request code and GOOGLE_SIGN_IN_REQUEST must differ, because onActivityResult routes
   * results by code alone.
   */
  private static final int    FILE_CHOOSER_REQUEST = 9001;

  private static final String BANNER_AD_UNIT_ID         = "ca-app-pub-3940256099942544/9214589741"; // 測試 Banner
  // 測試用 Rewarded Interstitial
  private static final String REWARDED_INTER_AD_UNIT_ID = "ca-app-pub-3940256099942544/5354046379";
  /**
   * Number of rewards that one showRewardedAd run must collect before the page hears
   * onAdResult('rewarded'). With 3, rewards one and two only report progress and the third
   * completes the batch.
   */
  private static final int    ADS_PER_BATCH             = 3;

  // 強調色
  private static final int ACCENT_COLOR = Color.parseColor("#e74c3c");

  private static final int    GOOGLE_SIGN_IN_REQUEST = 9002;
  private FirebaseAuth        firebaseAuth;
  private GoogleSignInClient  googleSignInClient;

  private TextToSpeech tts;
  /**
   * Set only after the engine reports SUCCESS. Until then the bridge speak methods and getVoices
   * return early.
   */
  private boolean      ttsReady = false;
  /**
   * Set before any deliberate tts.stop(), so the utterance-finished callback neither starts the
   * next chapter nor calls onTTSDone. It is volatile because TTS callbacks arrive on the engine's
   * thread.
   */
  private volatile boolean ttsStoppingManually = false;

  private NotificationManager notifManager;
  private MediaSessionCompat  mediaSession;
  private WebView             webView;
  private AudioManager        audioManager;
  private PowerManager.WakeLock wakeLock;

  private RewardedInterstitialAd rewardedInterstitialAd;
  private AdView               bannerAdView;

  /**
   * Rewards earned in the current batch. It is reset to 0 by showRewardedAd and compared against
   * ADS_PER_BATCH.
   */
  private int        adBatchCount   = 0;
  /**
   * When true, the next rewarded ad that finishes loading is shown at once instead of only being
   * stored.
   */
  private boolean    adBatchWaiting = false;
  /**
   * The WebView's pending file-chooser callback. Each one must receive exactly one value,
   * including null for a cancel, before it is dropped.
   */
  private ValueCallback<Uri[]> fileChooserCallback = null;

  // 當前通知狀態
  private String currentBookTitle   = "";
  private String currentChapterTitle = "";
  /**
   * The URL that currentCoverBitmap belongs to. Callers reset the bitmap to null whenever they
   * change this URL, which keeps the cache check in fetchCoverThenNotify consistent.
   */
  private String currentCoverUrl    = "";
  private String currentAuthorName  = "";
  private Bitmap currentCoverBitmap = null;

  /**
   * Static so NotifReceiver can reach the running activity. It is null before onCreate finishes
   * and after onDestroy, which makes the receiver relaunch the activity instead.
   */
  public static MainActivity instance;

  // ── Java TTS 連播用狀態 ───────────────────────────────────────────────────
  private volatile String[] javaChapterTexts  = null;
  private volatile String[] javaChapterTitles = null;
  /**
   * Index of the chapter being read, as the page numbers chapters. The next chapter is requested
   * as this index plus one.
   */
  private volatile int    javaChapterIdx      = 0;
  private volatile boolean javaAutoNext       = true;
  private volatile boolean javaLoopChapter    = false;
  private volatile String  javaVoiceName      = "";
  private volatile float   javaRate           = 1.0f;
  private volatile float   javaPitch          = 1.0f;
  /**
   * Non-empty only in Java continuation mode, which loadChapters starts. The single-segment speak
   * methods clear it, and utterance callbacks branch on it.
   */
  private volatile String  javaCurrentText    = "";
  /**
   * Whether speech is running, as tracked here. The notification toggle and releaseAIWake use it
   * to decide what to do.
   */
  private volatile boolean isPlaying          = false;

  /**
   * These action strings are shared by the notification PendingIntents, NotifReceiver's dispatch
   * and the relaunch intent that handleIntent reads.
   */
  private static final String ACTION_TOGGLE = "com.veldetia.listen.ACTION_TOGGLE";
  private static final String ACTION_PREV   = "com.veldetia.listen.ACTION_PREV";
  private static final String ACTION_NEXT   = "com.veldetia.listen.ACTION_NEXT";

  // ── Java 連播核心 ─────────────────────────────────────────────────────────
  private void setVoiceByName(String name) {
    // Picks a voice by exact name match over the engine's voice set. An empty or unknown name, a
    // null set or any exception leaves the current voice unchanged.
    if (name == null || name.isEmpty()) return;
    try {
      Set<Voice> voices = tts.getVoices();
      if (voices == null) return;
      for (Voice v : voices) {
        if (v.getName().equals(name)) { tts.setVoice(v); return; }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Called from utterance callbacks when a chapter ends. Looping repeats the same text, auto-next
   * off ends playback, and otherwise the next chapter is fetched from the page.
   */
  private void playNextChapterInJava() {
    if (javaLoopChapter) {
      speakCurrentJavaText();
      return;
    }
    if (!javaAutoNext) {
      onJavaPlaybackStop();
      return;
    }

    // Captured before hopping to the UI thread, so the request uses the index as it was when the
    // chapter ended.
    final int nextIdx = javaChapterIdx + 1;

    // evaluateJavascript must be called on the UI thread, while this method runs on the TTS
    // callback thread.
    runOnUiThread(() -> {
      if (webView == null) { onJavaPlaybackStop(); return; }
      // JSON.stringify makes the page return a JSON string. If getChapterForJava is missing or
      // returns null, the value is the text null.
      webView.evaluateJavascript(
          "JSON.stringify(typeof getChapterForJava==='function' ? getChapterForJava(" + nextIdx + ") : null)",
          result -> {
            // The callback receives the evaluated value JSON-encoded. A string result arrives
            // wrapped in quotes, so the missing-chapter case can arrive as a bare null or as a
            // quoted "null".
            if (result == null || result.equals("null") || result.equals("\"null\"")) {
              onJavaPlaybackStop();
              return;
            }
            try {
              String raw = result;
              // Unwraps the quoted string. A page object like {idx:5,title:'T',content:'C'}
              // arrives as a quoted, escaped string, and JSONTokener turns it back into
              // {"idx":5,"title":"T","content":"C"} for parsing.
              if (raw.startsWith("\"")) raw = new org.json.JSONTokener(raw).nextValue().toString();
              JSONObject obj     = new JSONObject(raw);
              // The page may answer with a different index than requested; when idx is absent, the
              // requested nextIdx is used.
              int    nextIdxReal = obj.optInt("idx", nextIdx);
              String title       = obj.optString("title", "");
              String content     = obj.optString("content", "");

              // Empty content ends the chain instead of starting a silent utterance.
              if (content.isEmpty()) { onJavaPlaybackStop(); return; }

              javaChapterIdx    = nextIdxReal;
              javaCurrentText   = content;
              currentChapterTitle = title;

              // Lets the page move its own chapter UI to the chapter Java is about to read.
              if (webView != null) {
                webView.evaluateJavascript(
                    "if(typeof onChapterChanged==='function') onChapterChanged(" + nextIdxReal + ")", null);
              }

              // 稍延遲後開始朗讀下一章
              new android.os.Handler(android.os.Looper.getMainLooper()).postDelayed(() -> {
                speakCurrentJavaText();
                updateMediaSession(true);
                buildNotification(true);
              }, 80);
            } catch (Exception e) {
              // Malformed JSON or a missing field stops playback and tells the page through
              // onJavaPlaybackStop.
              onJavaPlaybackStop();
            }
          }
      );
    });
  }

  /**
   * Speaks javaCurrentText with the stored rate, pitch and voice, which are reapplied on each
   * call. QUEUE_FLUSH drops anything still queued, and the fixed id "u1" means callbacks cannot
   * tell utterances apart. Empty text returns without touching isPlaying.
   */
  private void speakCurrentJavaText() {
    if (javaCurrentText == null || javaCurrentText.isEmpty()) return;
    // Cleared so that when this utterance finishes, onDone continues the chain.
    ttsStoppingManually = false;
    isPlaying = true;
    tts.setSpeechRate(javaRate);
    tts.setPitch(javaPitch);
    setVoiceByName(javaVoiceName);
    Bundle params = new Bundle();
    params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "u1");
    tts.speak(javaCurrentText, TextToSpeech.QUEUE_FLUSH, params, "u1");
    // acquireWake does nothing while the lock is held, so chaining chapters keeps the timeout from
    // the first acquisition.
    acquireWake();
  }

  /**
   * Ends native playback: it releases the wake lock, shows the paused notification and calls the
   * page's onJavaPlaybackEnded if defined. javaCurrentText is left as it was.
   */
  private void onJavaPlaybackStop() {
    isPlaying = false;
    releaseWake();
    runOnUiThread(() -> {
      buildNotification(false);
      if (webView != null) {
        webView.evaluateJavascript(
            "if(typeof onJavaPlaybackEnded==='function') onJavaPlaybackEnded()", null);
      }
    });
  }

  // ── 封面圖抓取 ────────────────────────────────────────────────────────────
  private void fetchCoverThenNotify(String coverUrl, boolean playing) {
    if (coverUrl == null || coverUrl.isEmpty()) {
      runOnUiThread(() -> buildNotification(playing));
      return;
    }
    if (currentCoverBitmap != null && coverUrl.equals(currentCoverUrl)) {
      runOnUiThread(() -> buildNotification(playing));
      return;
    }
    new Thread(() -> {
      HttpURLConnection conn = null;
      try {
        URL url = new URL(coverUrl);
        conn = (HttpURLConnection) url.openConnection();
        // These timeouts bound the connect and each blocking read, in milliseconds.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(8000);
        conn.connect();
        Bitmap rect;
        try (InputStream is = conn.getInputStream()) {
          // decodeStream returns null for data that is not an image, and then the cached bitmap is
          // left untouched.
          rect = BitmapFactory.decodeStream(is);
        }
        // A cover is kept only while its URL is still the current one, so an older download that
        // ends late cannot replace a newer book's cover. On failure the notification is still
        // refreshed with whatever bitmap is already there.
        if (rect != null && coverUrl.equals(currentCoverUrl)) {
          currentCoverBitmap = toCircleBitmap(rect);
        }
      } catch (Exception e) {
        Log.w("Cover", "fetch failed: " + e.getMessage());
      } finally {
        // Runs on both the success and failure paths so the connection is always closed.
        if (conn != null) conn.disconnect();
      }
      // Runs whether or not the download worked, so the notification reflects the latest titles
      // either way.
      runOnUiThread(() -> {
        updateMediaSession(playing);
        buildNotification(playing);
      });
    }).start();
  }

  // ── Bitmap 裁圓形 ─────────────────────────────────────────────────────────
  private Bitmap toCircleBitmap(Bitmap bitmap) {
    // The output side is the shorter source edge, and the shader maps the source at its origin. A
    // 300x200 image gives a 200x200 result showing the left 200 columns inside the circle, with
    // transparent corners.
    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
    Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(output);
    Paint  paint  = new Paint(Paint.ANTI_ALIAS_FLAG);
    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    paint.setShader(shader);
    float cx = size / 2f, cy = size / 2f, r = size / 2f;
    canvas.drawCircle(cx, cy, r, paint);
    return output;
  }

  // ── MediaSession ─────────────────────────────────────────────────────────
  private void initMediaSession() {
    // Repeat calls are no-ops, so callers may invoke this before every update.
    if (mediaSession != null) return;

    // MediaSessionCompat 在主執行緒初始化
    if (Looper.myLooper() != Looper.getMainLooper()) {
      // When called off the main thread, this posts the creation and returns with mediaSession
      // still null, so the calling update skips the session that one time.
      runOnUiThread(this::initMediaSession);
      return;
    }

    mediaSession = new MediaSessionCompat(this, "StoryPlayer");
    mediaSession.setFlags(
      MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
      MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS
    );

    // Play and pause both map to the same toggle, which decides from isPlaying. Stop only toggles
    // when something is playing.
    mediaSession.setCallback(new MediaSessionCompat.Callback() {
      @Override public void onPlay()          { toggleFromNotif(); }
      @Override public void onPause()         { toggleFromNotif(); }
      @Override public void onSkipToNext()    { nextChapterFromNotif(); }
      @Override public void onSkipToPrevious(){ prevChapterFromNotif(); }
      @Override public void onStop()          { if (isPlaying) toggleFromNotif(); }
    });

    mediaSession.setActive(true);
  }

  /**
   * Publishes playback state and metadata built from the current book, chapter, author and cover
   * fields. It is called before notifications so lock-screen and headset controls match them.
   */
  private void updateMediaSession(boolean playing) {
    initMediaSession();
    if (mediaSession == null) return;

    long actions = PlaybackStateCompat.ACTION_PLAY
                 | PlaybackStateCompat.ACTION_PAUSE
                 | PlaybackStateCompat.ACTION_STOP
                 | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                 | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;

    // TTS offers no position, so the position is reported as unknown. The speed is javaRate while
    // playing and 0 while paused.
    PlaybackStateCompat state = new PlaybackStateCompat.Builder()
      .setActions(actions)
      .setState(playing ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED,
                PlaybackStateCompat.PLAYBACK_POSITION_UNKNOWN,
                playing ? javaRate : 0f)
      .build();
    mediaSession.setPlaybackState(state);

    // A chapter title is shown when present; otherwise the book title takes its place.
    String displayTitle = currentChapterTitle.isEmpty() ? currentBookTitle : currentChapterTitle;
    MediaMetadataCompat.Builder meta = new MediaMetadataCompat.Builder()
      .putString(MediaMetadataCompat.METADATA_KEY_TITLE,  displayTitle)
      .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentAuthorName.isEmpty() ? "聽小說" : currentAuthorName)
      .putString(MediaMetadataCompat.METADATA_KEY_ALBUM,  currentBookTitle);

    if (currentCoverBitmap != null)
      meta.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, currentCoverBitmap);

    mediaSession.setMetadata(meta.build());
  }

  // ── 通知推送 ─────────────────────────────────────────────────────────────
  private void buildNotification(boolean playing) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) return;
    }

    // The MediaStyle below reads the session token, so the session is created here if needed.
    initMediaSession();

    Intent openIntent = new Intent(this, MainActivity.class);
    // Tapping the notification brings the existing activity to the front instead of stacking a new
    // one.
    openIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent openPi = PendingIntent.getActivity(this, 0, openIntent,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Each PendingIntent has its own request code (0 to 3) and action, so they are not merged.
    // FLAG_IMMUTABLE is required for PendingIntents on API 31 and above.
    PendingIntent prevPi   = PendingIntent.getBroadcast(this, 2,
        new Intent(ACTION_PREV, null, this, NotifReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent togglePi = PendingIntent.getBroadcast(this, 1,
        new Intent(ACTION_TOGGLE, null, this, NotifReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    PendingIntent nextPi   = PendingIntent.getBroadcast(this, 3,
        new Intent(ACTION_NEXT, null, this, NotifReceiver.class),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    int    toggleIcon  = playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
    String toggleLabel = playing ? "暫停" : "播放";

    // The compact-view indexes 0, 1 and 2 refer to the three addAction calls in order: previous,
    // toggle and next. setOngoing(playing) makes the notification non-dismissable only while
    // playing.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
      .setSmallIcon(android.R.drawable.ic_media_play)
      .setContentTitle(currentBookTitle)
      .setContentText(currentChapterTitle.isEmpty() ? currentAuthorName : currentChapterTitle)
      // 同時顯示作者 subtext
      .setSubText(!currentAuthorName.isEmpty() ? currentAuthorName : null)
      .setContentIntent(openPi)
      .addAction(android.R.drawable.ic_media_previous, "上一章", prevPi)
      .addAction(toggleIcon, toggleLabel, togglePi)
      .addAction(android.R.drawable.ic_media_next, "下一章", nextPi)
      .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
        .setMediaSession(mediaSession.getSessionToken())
        .setShowActionsInCompactView(0, 1, 2))
      // 設定強調色
      .setColor(ACCENT_COLOR)
      .setColorized(true)
      .setOngoing(playing)
      .setSilent(true)
      .setPriority(NotificationCompat.PRIORITY_DEFAULT)
      .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

    // Without a cover, the notification is built with no large icon and is rebuilt once the fetch
    // finishes.
    if (currentCoverBitmap != null)
      builder.setLargeIcon(currentCoverBitmap);

    if (notifManager != null)
      notifManager.notify(NOTIF_ID, builder.build());
  }

  // ── NotifReceiver 呼叫的方法 ──────────────────────────────────────────────
  public void toggleFromNotif() {
    if (webView == null) return;
    runOnUiThread(() -> {
      if (isPlaying) {
        ttsStoppingManually = true;
        isPlaying = false;
        if (tts != null) tts.stop();
        releaseWake();
        buildNotification(false);
        webView.evaluateJavascript(
          "if(typeof toggleFromNotif==='function') toggleFromNotif(); else if(typeof togglePlay==='function') togglePlay()", null);
      } else {
        webView.evaluateJavascript(
          "if(typeof toggleFromNotif==='function') toggleFromNotif(); else if(typeof togglePlay==='function') togglePlay()", null);
      }
    });
  }

  /**
   * Previous and next only delegate to page functions; no native playback state changes here.
   */
  public void prevChapterFromNotif() {
    if (webView == null) return;
    runOnUiThread(() -> {
      webView.evaluateJavascript(
        "if(typeof prevChFromNotif==='function') prevChFromNotif(); else if(typeof prevCh==='function') prevCh()", null);
    });
  }

  public void nextChapterFromNotif() {
    if (webView == null) return;
    runOnUiThread(() -> {
      webView.evaluateJavascript(
        "if(typeof nextChFromNotif==='function') nextChFromNotif(); else if(typeof nextCh==='function') nextCh()", null);
    });
  }

  /**
   * Covers notification actions that arrive as activity intents, at launch through onCreate or
   * later through onNewIntent, after NotifReceiver found no running instance.
   */
  private void handleIntent(Intent intent) {
    if (intent == null) return;
    String action = intent.getAction();
    if (ACTION_TOGGLE.equals(action))    toggleFromNotif();
    else if (ACTION_PREV.equals(action)) prevChapterFromNotif();
    else if (ACTION_NEXT.equals(action)) nextChapterFromNotif();
  }

  // ── 廣告載入 ──────────────────────────────────────────────────────────────
  private void loadRewardedAdInternal() {
    AdRequest request = new AdRequest.Builder().build();
    RewardedInterstitialAd.load(this, REWARDED_INTER_AD_UNIT_ID, request,
      new RewardedInterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
          rewardedInterstitialAd = ad;
          // The ad SDK callback may not be on the UI thread, so the page call is posted to the
          // WebView.
          if (webView != null)
            webView.post(() -> webView.evaluateJavascript("onAdLoaded(true)", null));
          if (adBatchWaiting) {
            adBatchWaiting = false;
            runOnUiThread(MainActivity.this::doShowBatchAd);
          }
        }
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError error) {
          rewardedInterstitialAd = null;
          adBatchWaiting = false;
          if (webView != null)
            webView.post(() -> webView.evaluateJavascript("onAdResult('failed')", null));
        }
      });
  }

  /**
   * With no ad loaded, it marks the batch as waiting, reports progress and starts a load whose
   * onAdLoaded calls back here. Otherwise it installs the callbacks and shows the ad.
   */
  private void doShowBatchAd() {
    if (rewardedInterstitialAd == null) {
      adBatchWaiting = true;
      if (webView != null)
        webView.evaluateJavascript(
          "onAdBatchProgress(" + adBatchCount + "," + ADS_PER_BATCH + ")", null);
      loadRewardedAdInternal();
      return;
    }

    rewardedInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
      @Override
      public void onAdDismissedFullScreenContent() {
        // Each loaded ad can be shown once, so it is dropped. The next one is preloaded only while
        // the batch is incomplete.
        rewardedInterstitialAd = null;
        if (adBatchCount < ADS_PER_BATCH) loadRewardedAdInternal();
      }
      @Override
      public void onAdFailedToShowFullScreenContent(@NonNull AdError error) {
        // A show failure ends the batch and tells the page it failed.
        rewardedInterstitialAd = null;
        adBatchWaiting = false;
        if (webView != null)
          webView.evaluateJavascript("onAdResult('failed')", null);
      }
    });

    // Trace with ADS_PER_BATCH 3: showRewardedAd sets the count to 0, and reward 1 sets it to 1,
    // reports progress (1,3) and sets waiting. Dismissal then loads the next ad, onAdLoaded sees
    // waiting and shows it. Reward 3 reports rewarded, and dismissal loads nothing more.
    rewardedInterstitialAd.show(this, rewardItem -> {
      adBatchCount++;
      if (adBatchCount < ADS_PER_BATCH) {
        if (webView != null)
          webView.evaluateJavascript(
            "onAdBatchProgress(" + adBatchCount + "," + ADS_PER_BATCH + ")", null);
        adBatchWaiting = true;
      } else {
        adBatchWaiting = false;
        if (webView != null)
          webView.evaluateJavascript("onAdResult('rewarded')", null);
      }
    });
  }

  /**
   * The banner is laid over the content at the bottom. This method runs from a post in onCreate so
   * the WebView is already attached.
   */
  private void initBannerAd() {
    bannerAdView = new AdView(this);
    bannerAdView.setAdUnitId(BANNER_AD_UNIT_ID);
    bannerAdView.setAdSize(AdSize.BANNER);
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.WRAP_CONTENT);
    params.gravity = Gravity.BOTTOM;
    addContentView(bannerAdView, params);

    // 讓廣告避開底部系統導航列（edge-to-edge）
    ViewCompat.setOnApplyWindowInsetsListener(bannerAdView, (v, insets) -> {
      // The bottom margin is set to the navigation bar's inset each time insets are applied. The
      // insets are returned unconsumed so other views still receive them.
      int bottom = insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
      FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) v.getLayoutParams();
      lp.bottomMargin = bottom;
      v.setLayoutParams(lp);
      return insets;
    });

    AdRequest request = new AdRequest.Builder().build();
    bannerAdView.loadAd(request);
  }

  // ── 電源鎖 ───────────────────────────────────────────────────────────────
  private void acquireWake() {
    // The lock is held for at most one hour, 60*60*1000 = 3,600,000 ms. If it is already held, the
    // call does nothing and the timeout is not extended.
    if (wakeLock != null && !wakeLock.isHeld()) wakeLock.acquire(60 * 60 * 1000L);
  }
  private void releaseWake() {
    if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
  }

  private boolean isAppOrigin(Uri origin) {
    if (origin == null || origin.getScheme() == null || origin.getHost() == null) return false;
    for (String base : new String[]{ getBridge().getLocalUrl(), getBridge().getAppUrl() }) {
      if (base == null) continue;
      Uri b = Uri.parse(base);
      if (origin.getScheme().equalsIgnoreCase(b.getScheme())
          && origin.getHost().equalsIgnoreCase(b.getHost())
          && origin.getPort() == b.getPort()) return true;
    }
    return false;
  }

  /**
   * Channels exist only on API 26 and above. This one has no sound and no badge, and it must exist
   * before buildNotification posts to CHANNEL_ID.
   */
  private void createNotificationChannel() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID, "聽小說播放器", NotificationManager.IMPORTANCE_DEFAULT);
      channel.setSound(null, null);
      channel.setShowBadge(false);
      notifManager.createNotificationChannel(channel);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // 初始化 AdMob
    MobileAds.initialize(this, initializationStatus -> {});

    notifManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

    createNotificationChannel();

    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "StoryApp:TTS");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
          != PackageManager.PERMISSION_GRANTED) {
        // Request code 200. While the permission is not granted, buildNotification keeps returning
        // early.
        ActivityCompat.requestPermissions(this,
            new String[]{ Manifest.permission.POST_NOTIFICATIONS }, 200);
      }
    }

    // 用 getBridge().getWebView() 取得 Capacitor 的 WebView
    webView = getBridge().getWebView();

    WebSettings ws = webView.getSettings();
    ws.setJavaScriptEnabled(true);

    // 啟用 Local Storage / sessionStorage
    ws.setDomStorageEnabled(true);
    // Lets the page start audio without a user tap.
    ws.setMediaPlaybackRequiresUserGesture(false);

    ws.setAllowFileAccess(true);

    // WebView permission requests are granted in full only for the app's own origin and denied for
    // any other origin.
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onPermissionRequest(PermissionRequest request) {
        if (isAppOrigin(request.getOrigin())) {
          request.grant(request.getResources());
        } else {
          request.deny();
        }
      }
      @Override
      public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // A chooser still pending is answered with null first, so the WebView is not left waiting
        // on it.
        if (fileChooserCallback != null) fileChooserCallback.onReceiveValue(null);
        fileChooserCallback = filePathCallback;
        Intent intent = fileChooserParams.createIntent();
        try {
          startActivityForResult(intent, FILE_CHOOSER_REQUEST);
          return true;
        } catch (ActivityNotFoundException e) {
          // With no app to handle the intent, the callback is dropped and false is returned,
          // telling the WebView the chooser was not shown.
          fileChooserCallback = null;
          return false;
        }
      }
    });

    // 初始化 TTS（優先使用台灣中文，不支援時改用中文）
    tts = new TextToSpeech(this, status -> {
      // On failure ttsReady stays false, no progress listener is set and onTTSReady is never
      // called.
      if (status == TextToSpeech.SUCCESS) {
        int result = tts.setLanguage(Locale.TAIWAN);
        if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
          tts.setLanguage(Locale.CHINESE);
        }
        ttsReady = true;

      // These callbacks arrive off the UI thread, so every page call goes through runOnUiThread.
      tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
  @Override public void onStart(String id) {}

  @Override
  public void onDone(String id) {
    // A deliberate stop ends here, with no continuation and no onTTSDone.
    if (ttsStoppingManually) return;
    // A non-empty javaCurrentText means a chapter list was loaded through loadChapters and no
    // single segment has been spoken since. In that case the next chapter is fetched in Java and
    // the page's onTTSDone is not called. The wake lock stays held across the gap.
    if (!javaCurrentText.isEmpty()) {
      playNextChapterInJava();
      return;  // ⚠️ 不可 release，等下一章
    }
    runOnUiThread(() -> webView.evaluateJavascript("onTTSDone()", null));
  }

  @Override
  public void onError(String id) {
    // In continuation mode the lock is acquired again by speakCurrentJavaText when the next
    // chapter starts.
    releaseWake();  // 只有錯誤才釋放
    if (!javaCurrentText.isEmpty()) {
      playNextChapterInJava();
      return;
    }
    runOnUiThread(() -> webView.evaluateJavascript("onTTSDone()", null));
  }

  @Override
  public void onRangeStart(String utteranceId, int start, int end, int frame) {
    runOnUiThread(() -> webView.evaluateJavascript(
      "onTTSWord(" + start + "," + (end - start) + ")", null));
  }
});
        // Runs only in the success branch, so the page learns the engine is ready only when it
        // actually is.
        runOnUiThread(() -> webView.evaluateJavascript(
          "if(typeof onTTSReady==='function') onTTSReady()", null));
      }
    });

    // 註冊 JavaScript 介面
    webView.addJavascriptInterface(new TTSBridge(), "AndroidTTS");

    // Firebase Auth
    firebaseAuth = FirebaseAuth.getInstance();

    // Google Sign-In 設定
    GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
      .requestIdToken(getString(R.string.default_web_client_id))
      .requestEmail()
      .build();
    googleSignInClient = GoogleSignIn.getClient(this, gso);

    // JS bridge：註冊 AndroidGoogleAuth（JS 呼叫原生登入）
    webView.addJavascriptInterface(new GoogleAuthBridge(), "AndroidGoogleAuth");

    // Until this line runs, NotifReceiver sees no instance and relaunches the activity.
    instance = this;

    // 載入橫幅與獎勵廣告
    webView.post(() -> {
      initBannerAd();
      loadRewardedAdInternal();
    });

    // Handles a notification action that launched the activity.
    handleIntent(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    setIntent(intent);
    handleIntent(intent);
  }

  @Override
  public void onResume() {
    super.onResume();
    if (bannerAdView != null) bannerAdView.resume();
    if (webView != null)
      webView.post(() -> webView.evaluateJavascript(
        "if(typeof window.onAndroidResume==='function') window.onAndroidResume()",
        null));
  }

  @Override
  public void onPause() {
    // The banner is paused and the page hook posted before super.onPause.
    if (bannerAdView != null) bannerAdView.pause();
    if (webView != null)
      webView.post(() -> webView.evaluateJavascript(
        "if(typeof window.onAndroidPause==='function') window.onAndroidPause()",
        null));
    super.onPause();
  }

  // ── JS Bridge ─────────────────────────────────────────────────────────────
  public class TTSBridge {
    // speak：只做單段 TTS，JS 控制下一段
    @JavascriptInterface
    public void speak(String text, float rate, float pitch) {
      if (!ttsReady || text == null || text.isEmpty()) return;
      ttsStoppingManually = false;
      javaCurrentText = "";
      tts.stop();
      tts.setSpeechRate(Math.max(0.1f, Math.min(rate, 4.0f)));
      tts.setPitch(Math.max(0.1f, Math.min(pitch, 2.0f)));
      Bundle params = new Bundle();
      params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "u1");
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "u1");
      isPlaying = true;
      acquireWake();
    }

    @JavascriptInterface
    public void stop() {
      ttsStoppingManually = true;
      isPlaying = false;
      if (tts != null) tts.stop();
      releaseWake();
    }

    @JavascriptInterface public boolean isReady() { return ttsReady; }

    @JavascriptInterface
    public String getVoices() {
      if (!ttsReady) return "[]";
      try {
        Set<Voice> voices = tts.getVoices();
        JSONArray arr = new JSONArray();
        if (voices != null) {
          for (Voice v : voices) {
            JSONObject obj = new JSONObject();
            obj.put("name", v.getName());
            obj.put("lang", v.getLocale().toLanguageTag());
            obj.put("local", !v.isNetworkConnectionRequired());
            arr.put(obj);
          }
        }
        return arr.toString();
      } catch (Exception e) { return "[]"; }
    }

    @JavascriptInterface
    public void speakWithVoice(String text, String voiceName, float rate, float pitch) {
      if (!ttsReady || text == null || text.isEmpty()) return;
      ttsStoppingManually = false;
      javaCurrentText = "";
      tts.stop();
      tts.setSpeechRate(Math.max(0.1f, Math.min(rate, 4.0f)));
      tts.setPitch(Math.max(0.1f, Math.min(pitch, 2.0f)));
      if (voiceName != null && !voiceName.isEmpty()) {
        try {
          Set<Voice> voices = tts.getVoices();
          if (voices != null) {
            for (Voice v : voices) {
              if (v.getName().equals(voiceName)) { tts.setVoice(v); break; }
            }
          }
        } catch (Exception ignored) {}
      }
      Bundle params = new Bundle();
      params.putString(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "u1");
      tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, "u1");
      isPlaying = true;
      acquireWake();
    }

    @JavascriptInterface
    public void loadRewardedAd() {
      runOnUiThread(() -> {
        AdRequest request = new AdRequest.Builder().build();
        RewardedInterstitialAd.load(MainActivity.this, REWARDED_INTER_AD_UNIT_ID, request,
          new RewardedInterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(@NonNull RewardedInterstitialAd ad) {
              rewardedInterstitialAd = ad;
              webView.evaluateJavascript("onAdLoaded(true)", null);
            }
            @Override
            public void onAdFailedToLoad(@NonNull LoadAdError error) {
              rewardedInterstitialAd = null;
              webView.evaluateJavascript("onAdLoaded(false)", null);
            }
          });
      });
    }

    @JavascriptInterface
    public void showRewardedAd() {
      adBatchCount = 0;
      adBatchWaiting = false;
      runOnUiThread(MainActivity.this::doShowBatchAd);
    }

    @JavascriptInterface
    public void setVolume(float vol) {
      int maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
      int target = Math.round(vol * maxVol);
      audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, AudioManager.FLAG_SHOW_UI);
    }

    @JavascriptInterface
    public void showNotification(String bookTitle, String chapterTitle) {
      currentBookTitle    = bookTitle;
      currentChapterTitle = chapterTitle;
      isPlaying = true;
      runOnUiThread(() -> {
        updateMediaSession(true);
        fetchCoverThenNotify(currentCoverUrl, true);
      });
    }

    @JavascriptInterface
    public void hideNotification() {
      isPlaying = false;
      runOnUiThread(() -> {
        if (notifManager != null) notifManager.cancel(NOTIF_ID);
      });
    }

    @JavascriptInterface
    public void updateNotification(String bookTitle, String chapterTitle, boolean playing) {
      currentBookTitle    = bookTitle;
      currentChapterTitle = chapterTitle;
      isPlaying = playing;
      runOnUiThread(() -> {
        updateMediaSession(playing);
        fetchCoverThenNotify(currentCoverUrl, playing);
      });
    }

    // 帶封面 URL + 作者名的重載
    @JavascriptInterface
    public void updateNotification(String bookTitle, String chapterTitle, boolean playing, String coverUrl, String authorName) {
      currentBookTitle    = bookTitle;
      currentChapterTitle = chapterTitle;
      currentAuthorName   = authorName == null ? "" : authorName;
      isPlaying = playing;
      if (coverUrl != null && !coverUrl.equals(currentCoverUrl)) {
        currentCoverUrl    = coverUrl;
        currentCoverBitmap = null;
      }
      // Captured so the posted work fetches the URL set by this call.
      final String urlToFetch = currentCoverUrl;
      runOnUiThread(() -> {
        updateMediaSession(playing);
        fetchCoverThenNotify(urlToFetch, playing);
      });
    }

    // ── Java 連播 ──
    @JavascriptInterface
    public void loadChapters(String json) {
      try {
        JSONObject obj    = new JSONObject(json);
        int     startIdx  = obj.optInt("startIdx", 0);
        int     charPos   = obj.optInt("charPos", 0);
        float   rate      = (float) obj.optDouble("rate", 1.0);
        float   pitch     = (float) obj.optDouble("pitch", 1.0);
        boolean autoNext  = obj.optBoolean("autoNext", true);
        boolean loop      = obj.optBoolean("loop", false);
        String  voiceName = obj.optString("voiceName", "");
        String  bookTitle = obj.optString("bookTitle", "");
        String  coverUrl  = obj.optString("coverUrl", "");
        String  authorName = obj.optString("authorName", "");

        JSONArray chArr = obj.getJSONArray("chapters");

        JSONObject ch0 = chArr.getJSONObject(0);
        String text    = ch0.optString("content", "");
        String title   = ch0.optString("title", "");
        if (charPos > 0 && charPos < text.length()) text = text.substring(charPos);

        javaChapterIdx      = startIdx;
        javaCurrentText     = text;
        currentChapterTitle = title;
        javaVoiceName       = voiceName != null ? voiceName : "";
        javaRate            = Math.max(0.1f, Math.min(rate, 4.0f));
        javaPitch           = Math.max(0.1f, Math.min(pitch, 2.0f));
        javaAutoNext        = autoNext;
        javaLoopChapter     = loop;
        currentBookTitle    = bookTitle != null ? bookTitle : "";
        currentAuthorName   = authorName != null ? authorName : "";

        if (!coverUrl.equals(currentCoverUrl)) {
          currentCoverUrl    = coverUrl;
          currentCoverBitmap = null;
        }

        ttsStoppingManually = false;
        isPlaying           = true;

        // Silences whatever is speaking before the new text starts under QUEUE_FLUSH.
        tts.stop();
        speakCurrentJavaText();  // 內含 acquireWake()

        runOnUiThread(() -> {
          updateMediaSession(true);
          // Uses this call's cover URL, not a later value of currentCoverUrl.
          fetchCoverThenNotify(coverUrl, true);
        });

      } catch (Exception e) {
        Log.e("TTSBridge", "loadChapters error", e);
      }
    }

    @JavascriptInterface
    public void setAutoNext(boolean v) { javaAutoNext = v; }

    @JavascriptInterface
    public void setLoopChapter(boolean v) { javaLoopChapter = v; }

    // ── AI 語音期間保持 CPU 喚醒（播放中不釋放）──
    @JavascriptInterface public void acquireAIWake() { acquireWake(); }
    /**
     * Release is skipped while TTS is playing, so ending the AI wake does not cut the lock held
     * for reading.
     */
    @JavascriptInterface public void releaseAIWake() { if (!isPlaying) releaseWake(); }
  }

  // ── Google 登入 Bridge ────────────────────────────────────────────────────
  public class GoogleAuthBridge {
    @JavascriptInterface
    public void signIn() {
      runOnUiThread(() -> {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        try {
          startActivityForResult(signInIntent, GOOGLE_SIGN_IN_REQUEST);
        } catch (Exception e) {
          webView.evaluateJavascript("onGoogleSignInError('啟動 Google 登入失敗')", null);
        }
      });
    }

    @JavascriptInterface
    public void signOut() {
      googleSignInClient.signOut();
      firebaseAuth.signOut();
    }
  }

  /**
   * Exchanges the Google account's ID token for a Firebase credential. On success it calls
   * onGoogleSignInSuccess(email, name, photo, uid), with nulls turned into empty strings. Each
   * failure stage reports its own fixed message to onGoogleSignInError.
   */
  private void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
    try {
      GoogleSignInAccount account = completedTask.getResult(ApiException.class);
      AuthCredential credential = GoogleAuthProvider.getCredential(account.getIdToken(), null);
      firebaseAuth.signInWithCredential(credential)
        .addOnSuccessListener(authResult -> {
          FirebaseUser user = firebaseAuth.getCurrentUser();
          if (user != null) {
            String name   = user.getDisplayName() != null ? user.getDisplayName() : "";
            String email  = user.getEmail() != null ? user.getEmail() : "";
            String photo  = user.getPhotoUrl() != null ? user.getPhotoUrl().toString() : "";
            String uid    = user.getUid();
            // 以 JSON 字串字面值傳入，避免特殊字元破壞 JS
            String js = "onGoogleSignInSuccess(" + JSONObject.quote(email) + "," + JSONObject.quote(name) + ","
                + JSONObject.quote(photo) + "," + JSONObject.quote(uid) + ")";
            runOnUiThread(() -> webView.evaluateJavascript(js, null));
          }
        })
        .addOnFailureListener(e -> {
          runOnUiThread(() -> webView.evaluateJavascript(
            "onGoogleSignInError('Firebase 驗證失敗')", null));
        });
    } catch (ApiException e) {
      runOnUiThread(() -> webView.evaluateJavascript(
        "onGoogleSignInError('Google 登入取消或失敗')", null));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == GOOGLE_SIGN_IN_REQUEST) {
      Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
      handleGoogleSignInResult(task);
      return;
    }
    if (requestCode == FILE_CHOOSER_REQUEST) {
      if (fileChooserCallback != null) {
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
          String dataString = data.getDataString();
          if (dataString != null) {
            results = new Uri[]{ Uri.parse(dataString) };
          }
        }
        fileChooserCallback.onReceiveValue(results);
        fileChooserCallback = null;
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onDestroy() {
    // Cleared first so notification actions arriving during teardown relaunch the activity instead
    // of calling into this one.
    instance = null;
    if (bannerAdView != null) bannerAdView.destroy();
    if (tts != null) { tts.stop(); tts.shutdown(); }
    releaseWake();
    if (notifManager != null) notifManager.cancel(NOTIF_ID);
    if (mediaSession != null) {
      mediaSession.setActive(false);
      mediaSession.release();
      mediaSession = null;
    }
    super.onDestroy();
  }

  // ── Notification BroadcastReceiver ───────────────────────────────────────
  public static class NotifReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
      if (MainActivity.instance == null) {
        Intent launch = new Intent(ctx, MainActivity.class);
        launch.setAction(intent.getAction());
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(launch);
        return;
      }
      String action = intent.getAction();
      if (ACTION_TOGGLE.equals(action))    MainActivity.instance.toggleFromNotif();
      else if (ACTION_PREV.equals(action)) MainActivity.instance.prevChapterFromNotif();
      else if (ACTION_NEXT.equals(action)) MainActivity.instance.nextChapterFromNotif();
    }
  }
}
