package com.lorvoro.bytebrewlibrary.bytebrewads;

/** What a game learns of an ad: its ad unit ID, its type and the ad's own ID. */
public class AdData {
    private final String adUnitID;
    private final String adType;
    private final String adID;

    AdData(AdUnit adUnit) {
        this.adUnitID = adUnit.getAdUnitID();
        this.adType = adUnit.getAdUnitType();
        this.adID = adUnit.getAdID();
    }

    public String getAdUnitID() { return adUnitID; }
    public String getAdType() { return adType; }
    public String getAdID() { return adID; }

    @Override
    public String toString() {
        return adType + " ad " + adID + " of unit " + adUnitID;
    }
}
