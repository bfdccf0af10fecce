// Stand-in for Google Mobile Ads (an ad service, not rebuilt).
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * This does nothing here; the real call starts the ads SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
