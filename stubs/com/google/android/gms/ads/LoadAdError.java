// Stand-in for Google's Mobile Ads SDK, which no registry serves. There is no ad server here, so
// no load fails.
package com.google.android.gms.ads;

public class LoadAdError {
}
