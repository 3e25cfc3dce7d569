package com.lorvoro.bytebrewlibrary;

import org.json.JSONException;
import org.json.JSONObject;

/** Builds what the library sends to the ad server. */
public class AdsGlue {
    private AdsGlue() {}

    public static JSONObject getCrossPromoAdRequestBody(String adUnitID, String adType,
                                                        String orientation, boolean ctrlOnly) throws JSONException {
        JSONObject body = new JSONObject();
        body.put("ad_unitid", adUnitID);
        body.put("ad_unit_type", adType);
        body.put("orientation", orientation);
        body.put("ctrl_only", ctrlOnly);
        body.put("platform", "Android");
        return body;
    }
}
