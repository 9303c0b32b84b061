// Stand-in for Google Mobile Ads' AdRequest (no registry here serves the SDK): a request carries
// no targeting here.
package com.google.android.gms.ads;

public class AdRequest {
  private AdRequest() {}

  public static class Builder {
    public AdRequest build() { return new AdRequest(); }
  }
}
