package com.lorvoro.bytebrewlibrary.bytebrewads;

/** Told on the main thread how a load ended. */
public interface AdLoadEventListener {
    void onAdLoaded(AdData adData);
    void onAdLoadError(String message, AdData adData);
}
