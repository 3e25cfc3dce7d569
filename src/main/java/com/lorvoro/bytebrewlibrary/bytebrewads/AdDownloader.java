/*
 * Fetches one ad description from a remote ad server and turns it into an AdUnit.
 * fetchAndCacheAdUnit passes the caller's JSON request to fetchAdJson, which sends it as an HTTP
 * POST body, reads the reply through readStreamToString and parses it. The public method then
 * copies fields from the reply, plus a few from the request, into a new AdUnit. Network errors,
 * HTTP errors, parse errors and missing fields are all logged and end in a null result instead of
 * an exception.
 */
package com.lorvoro.bytebrewlibrary.bytebrewads;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class AdDownloader {
    private static final String TAG = "AdDownloader";
    private static final String REMOTE_ADS_ENDPOINT = "https://ctrl-ads.lorvoro.io/api/crosspromo/load";
    /** System property that points the requests at another ad server, read at each request. */
    static final String ENDPOINT_PROPERTY = "lorvoro.ads.endpoint";

    public AdDownloader() {}

    /**
     * Returns null if the download fails or the reply lacks an ad id, media URL, app icon or
     * template. Any exception thrown along the way, including one from a null jsonRequest, is
     * caught and also gives null. The AdUnit is only returned; this method does not store it.
     */
    public AdUnit fetchAndCacheAdUnit(String deviceOrientation, JSONObject jsonRequest) {
        try {
            Log.d(TAG, "Fetching ad unit for orientation: " + deviceOrientation);
            JSONObject remoteJson = fetchAdJson(jsonRequest);

            if (remoteJson == null) {
                return null;
            }

            String adId = remoteJson.optString("ad_id", "");
            // The unit id comes from the outgoing request, not from the reply, and so does
            // ctrl_only below.
            String adUnitId = jsonRequest.optString("ad_unitid", "");
            String mediaUrl = remoteJson.optString("media_url", "");
            String platform = remoteJson.optString("platform", "");
            String bbAppId = remoteJson.optString("bb_appid", "");
            String appName = remoteJson.optString("app_name", "");
            String appIcon = remoteJson.optString("app_icon", "");
            String appStore = remoteJson.optString("app_store", "");
            String bundle = remoteJson.optString("bundle", "");
            String adTemplate = remoteJson.optString("ad_template", "");
            String timestamp = remoteJson.optString("timestamp", "");
            String appSubtitle = remoteJson.optString("app_subtitle", "");
            String cta = remoteJson.optString("cta", "Play"); // Default to "Play" if not specified
            // The type is taken from the reply first, then from the request, then from the
            // interstitial constant. If only the request sets ad_unit_type, that value is used.
            String adUnitType = remoteJson.optString("ad_unit_type", jsonRequest.optString("ad_unit_type", AdUnit.INTERSTITIAL_STRING));
            boolean isCtrlOnly = jsonRequest.optBoolean("ctrl_only", false);

            // Only these four fields are required; every other string may stay empty.
            if (adId.isEmpty() || mediaUrl.isEmpty() || appIcon.isEmpty() || 
                adTemplate.isEmpty()) {
                Log.e(TAG, "Incomplete ad unit data from remote");
                return null;
            }

            Log.d(TAG, "Successfully fetched ad unit " + adId + " for orientation: " + deviceOrientation);
            return new AdUnit(adId, adUnitId, mediaUrl, platform, bbAppId, appName, appIcon, appStore, 
                    bundle, timestamp, appSubtitle, cta, deviceOrientation, adUnitType, isCtrlOnly, adTemplate);
        } catch (Exception e) {
            Log.e(TAG, "Error fetching and caching ad unit", e);
            return null;
        }
    }

    /**
     * Reads to the end of the stream and joins the lines with their line terminators removed. The
     * caller closes the stream.
     */
    private String readStreamToString(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder responseStringBuilder = new StringBuilder();
        String line;
        while ((line = reader.readLine()) != null) {
            responseStringBuilder.append(line);
        }
        return responseStringBuilder.toString();
    }

    private JSONObject fetchAdJson(JSONObject jsonRequest) {
        JSONObject adJson = null;
        HttpURLConnection connection = null;
        try {
            // Uses the built-in endpoint when the property is unset. A malformed value throws
            // MalformedURLException, which the catch below logs, so the method returns null.
            URL url = new URL(System.getProperty(ENDPOINT_PROPERTY, REMOTE_ADS_ENDPOINT));
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; utf-8");
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("sdk-key", LorvoRoAds.getSDKKey());

            // The body must be written before getResponseCode, because reading the response
            // completes the request. The try-with-resources block closes the writer and the
            // connection's output stream.
            try (OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream())) {
                writer.write(jsonRequest.toString());
                writer.flush();
            }

            connection.connect();
            int responseCode = connection.getResponseCode();
            // Only status 200 is parsed. Any other code, including other 2xx codes, is logged and
            // leaves adJson null.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                InputStream inputStream = connection.getInputStream();
                String jsonString = readStreamToString(inputStream);
                inputStream.close();
                adJson = new JSONObject(jsonString);
            } else {
                Log.e(TAG, "Failed to fetch ad JSON: " + responseCode);
            }
        } catch (Exception e) {
            // Interrupted downloads are only logged as a warning
            if (e instanceof InterruptedIOException) {
                Log.w(TAG, "Download interrupted (likely due to orientation change): " + e.getMessage());
            } else {
                Log.e(TAG, "Error fetching ad JSON", e);
            }
        } finally {
            // Runs on every path. connection is null only when building the URL or opening the
            // connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return adJson;
    }
}
