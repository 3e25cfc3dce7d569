package com.lorvoro.bytebrewlibrary.bytebrewads;

/** Told on the main thread what happens while an ad is shown. */
public interface AdEventListener {
    void onAdStarted(AdData adData);
    void onAdError(String message, AdData adData);
    void onAdClicked(AdData adData);
    /** The ad was watched to the end: the reward of a rewarded ad. */
    void onAdCompleted(AdData adData);
    void onAdDismissed(AdData adData);
}
