// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK 19.x, not served here).
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
