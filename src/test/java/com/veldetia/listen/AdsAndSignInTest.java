/*
 * Drives MainActivity's rewarded-ad, banner and Google sign-in paths through its JavaScript
 * bridges, then checks the scripts sent back to the page. Each test starts the activity and runs
 * queued main-looper tasks so that asynchronous loads and callbacks land. It clears the recorded
 * scripts, calls a bridge method and compares what was recorded. Ad tests narrow the recording to
 * the onAd callbacks. Sign-in tests answer the pending request 9002 with a crafted result intent,
 * then inspect both the page script and Firebase's current user.
 */
package com.veldetia.listen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.FrameLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.rewardedinterstitial.RewardedInterstitialAd;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.firebase.auth.FirebaseAuth;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class AdsAndSignInTest extends AppTest {
  /**
   * Keeps only the ad callbacks, in the order the page got them, so that other scripts such as
   * lifecycle hooks never disturb the comparisons.
   */
  private static List<String> adScripts() {
    List<String> ads = new ArrayList<>();
    for (String script : Page.scripts) if (script.startsWith("onAd")) ads.add(script);
    return ads;
  }

  /**
   * With no active network the next rewarded load is expected to fail, which the failure test sees
   * as onAdLoaded(false).
   */
  private void goOffline() {
    shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
  }

  @Test
  public void aBatchOfThreeRewardedAdsEndsRewarded() {
    start();
    runTasks(20);
    // Drops startup scripts, including the result of any preload, so only the explicit load below
    // is counted.
    clearPage();
    tts().loadRewardedAd();
    runTasks(20);
    assertEquals(List.of("onAdLoaded(true)"), adScripts());
    clearPage();
    tts().showRewardedAd();
    runTasks(50);
    List<String> batch = adScripts();
    // Loads between the ads of a batch are removed, leaving progress after the first and second ad
    // and the final result after the third.
    batch.removeIf(script -> script.startsWith("onAdLoaded"));
    assertEquals(
        List.of("onAdBatchProgress(1,3)", "onAdBatchProgress(2,3)", "onAdResult('rewarded')"), batch);
  }

  @Test
  public void aFailedLoadOrShowEndsTheBatchFailed() {
    start();
    runTasks(20);
    // Showing the preloaded ad directly uses it up, so the bridge's own show is expected to report
    // a failed result with no progress at all.
    RewardedInterstitialAd preloaded = ReflectionHelpers.getField(activity, "rewardedInterstitialAd");
    preloaded.show(activity, reward -> {});
    clearPage();
    tts().showRewardedAd();
    runTasks(20);
    assertEquals(List.of("onAdResult('failed')"), adScripts());

    // Offline, the load reports false and the show still reports zero of three before failing.
    goOffline();
    clearPage();
    tts().loadRewardedAd();
    runTasks(20);
    tts().showRewardedAd();
    runTasks(20);
    assertEquals(List.of("onAdLoaded(false)", "onAdBatchProgress(0,3)", "onAdResult('failed')"),
        adScripts());
  }

  @Test
  public void bannerSitsAboveTheNavigationBarAndFollowsTheActivity() {
    start();
    runTasks(20);
    FrameLayout content = activity.findViewById(android.R.id.content);
    // The banner is expected to be the content frame's last child, so it has to be added after the
    // page view.
    AdView banner = (AdView) content.getChildAt(content.getChildCount() - 1);
    assertEquals(50, banner.getHeight());
    // A 48-pixel navigation-bar inset must turn into the banner's bottom margin, which keeps the
    // banner above the bar.
    ViewCompat.dispatchApplyWindowInsets(banner, new WindowInsetsCompat.Builder()
        .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build());
    assertEquals(48, ((FrameLayout.LayoutParams) banner.getLayoutParams()).bottomMargin);
    // Pause and resume must reach the banner, and destroying the activity must leave it no longer
    // loaded.
    controller.pause();
    assertTrue(ReflectionHelpers.<Boolean>getField(banner, "paused"));
    controller.resume();
    assertFalse(ReflectionHelpers.<Boolean>getField(banner, "paused"));
    controller.pause().stop().destroy();
    assertFalse(ReflectionHelpers.<Boolean>getField(banner, "loaded"));
  }

  /**
   * Builds a token shaped like a JWT: an unpadded base64url header and claims joined by dots, plus
   * a literal signature part. The sign-in path is expected to take sub, email, name and picture
   * from the claims.
   */
  private static String idToken(String claims) {
    Base64.Encoder base64 = Base64.getUrlEncoder().withoutPadding();
    return base64.encodeToString("{\"alg\":\"RS256\"}".getBytes(StandardCharsets.UTF_8)) + "."
        + base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".signature";
  }

  private MainActivity.GoogleAuthBridge auth() {
    return (MainActivity.GoogleAuthBridge) shadowOf(webView).getJavascriptInterface("AndroidGoogleAuth");
  }

  /**
   * Runs a few tasks so the launch goes through, then returns the intent started for request code
   * 9002.
   */
  private Intent signIn() {
    auth().signIn();
    runTasks(5);
    return startedForResult(9002);
  }

  @Test
  public void googleSignInReachesFirebaseAndThePage() {
    start();
    Intent screen = signIn();
    assertEquals(GoogleSignIn.ACTION_SIGN_IN, screen.getAction());
    assertEquals(activity.getString(R.string.default_web_client_id),
        screen.getStringExtra(GoogleSignIn.EXTRA_SERVER_CLIENT_ID));
    // The name mixes non-ASCII text with quotes, so the expected script shows them escaped inside
    // a double-quoted string, and the picture URL's slashes escaped as \/.
    String token = idToken("{\"sub\":\"uid-7\",\"email\":\"wukong@example.com\","
        + "\"name\":\"孫悟空 \\\"齊天大聖\\\"\",\"picture\":\"https://example.com/p.png\"}");
    shadowOf(activity).receiveResult(screen, Activity.RESULT_OK,
        new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, token));
    runTasks(20);
    assertTrue(sent("onGoogleSignInSuccess(\"wukong@example.com\",\"孫悟空 \\\"齊天大聖\\\"\","
        + "\"https:\\/\\/example.com\\/p.png\",\"uid-7\")"));
    assertEquals("uid-7", FirebaseAuth.getInstance().getCurrentUser().getUid());

    // After sign-out, a fresh sign-in screen must carry no token left over from the earlier
    // result.
    auth().signOut();
    assertNull(FirebaseAuth.getInstance().getCurrentUser());
    assertFalse(signIn().hasExtra(GoogleSignIn.EXTRA_ID_TOKEN));
  }

  @Test
  public void aCancelledSignInOrAnUnreadableTokenReportsAnError() {
    start();
    Intent screen = signIn();
    // A cancelled result with no data reports the sign-in error, while a token that cannot be
    // parsed fails later, at the Firebase step, with its own message.
    shadowOf(activity).receiveResult(screen, Activity.RESULT_CANCELED, null);
    runTasks(20);
    assertTrue(sent("onGoogleSignInError('Google 登入取消或失敗')"));
    shadowOf(activity).receiveResult(signIn(), Activity.RESULT_OK,
        new Intent().putExtra(GoogleSignIn.EXTRA_ID_TOKEN, "not-a-token"));
    runTasks(20);
    assertTrue(sent("onGoogleSignInError('Firebase 驗證失敗')"));
  }
}
