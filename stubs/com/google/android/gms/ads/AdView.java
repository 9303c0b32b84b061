// Stand-in for Google Mobile Ads' banner AdView, which no registry here serves. No ad is fetched:
// once loadAd is called it shows a plain solid box of the ad size, centred, until destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class AdView extends View {
  private final Paint paint = new Paint();
  private AdSize adSize = AdSize.BANNER;
  private boolean loaded;
  private boolean paused;

  public AdView(Context context) {
    super(context);
    paint.setColor(Color.rgb(0x5d, 0x6d, 0x7e));
  }

  public void setAdUnitId(String adUnitId) {}

  public void setAdSize(AdSize adSize) { this.adSize = adSize; }

  public void loadAd(AdRequest request) {
    loaded = true;
    requestLayout();
    invalidate();
  }

  public void pause() { paused = true; }

  public void resume() { paused = false; }

  public void destroy() {
    loaded = false;
    requestLayout();
    invalidate();
  }

  private int px(int dp) {
    return Math.round(dp * getResources().getDisplayMetrics().density);
  }

  @Override
  protected void onMeasure(int widthSpec, int heightSpec) {
    setMeasuredDimension(resolveSize(loaded ? px(adSize.widthDp) : 0, widthSpec),
        resolveSize(loaded ? px(adSize.heightDp) : 0, heightSpec));
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (!loaded) return;
    float left = (getWidth() - px(adSize.widthDp)) / 2f;
    canvas.drawRect(left, 0, left + px(adSize.widthDp), px(adSize.heightDp), paint);
  }
}
