// Stand-in for the AdMob mediation adapter of Google's Mobile Ads SDK, which no registry serves.
// The project only names the class, as the key of its network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
