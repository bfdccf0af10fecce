// Stand-in for the AdMob mediation adapter (an ad service, not rebuilt): names the extras' receiver.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
