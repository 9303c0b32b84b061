// Stand-in for Google Mobile Ads' rewarded interstitial ad, which no registry here serves. No ad
// server is reached: a load succeeds on the main thread unless the ad unit id is empty or the
// device has no network; showing grants one reward and then dismisses. An ad shows only once.
package com.google.android.gms.ads.rewardedinterstitial;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;

public class RewardedInterstitialAd {
  private FullScreenContentCallback callback = new FullScreenContentCallback() {};
  private boolean shown;

  private RewardedInterstitialAd() {}

  public static void load(Context context, String adUnitId, AdRequest request,
      RewardedInterstitialAdLoadCallback loadCallback) {
    ConnectivityManager connectivity =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = connectivity.getActiveNetworkInfo();
    boolean online = network != null && network.isConnected();
    new Handler(Looper.getMainLooper()).post(() -> {
      if (adUnitId == null || adUnitId.isEmpty()) {
        loadCallback.onAdFailedToLoad(new LoadAdError("Invalid ad unit id"));
      } else if (!online) {
        loadCallback.onAdFailedToLoad(new LoadAdError("Network error"));
      } else {
        loadCallback.onAdLoaded(new RewardedInterstitialAd());
      }
    });
  }

  public void setFullScreenContentCallback(FullScreenContentCallback callback) {
    this.callback = callback;
  }

  public void show(Activity activity, OnUserEarnedRewardListener rewardListener) {
    if (shown) {
      callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown"));
      return;
    }
    shown = true;
    rewardListener.onUserEarnedReward(new RewardItem() {});
    callback.onAdDismissedFullScreenContent();
  }
}
