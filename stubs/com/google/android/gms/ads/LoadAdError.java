// Stand-in for Google Mobile Ads' LoadAdError (no registry here serves the SDK).
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
  public LoadAdError(String message) { super(message); }
}
