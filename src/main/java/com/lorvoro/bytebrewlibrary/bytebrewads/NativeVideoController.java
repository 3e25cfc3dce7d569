package com.lorvoro.bytebrewlibrary.bytebrewads;

/** The native player as the ad page drives it. */
interface NativeVideoController {
    void play();
    void pause();
    void setMuted(boolean muted);
}
