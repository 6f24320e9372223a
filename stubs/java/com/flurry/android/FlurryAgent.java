// Stand-in for the Flurry analytics service: the two calls MainActivity makes, a log line each.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent
{
    private static final String TAG = "FlurryAgent";

    /**
     * Only logs and ignores the API key, unlike Flurry, which starts an analytics session under
     * that key.
     */
    public static void onStartSession(Context context, String apiKey)
    {
        Log.i(TAG, "Session started for " + context.getPackageName());
    }

    public static void onEndSession(Context context)
    {
        Log.i(TAG, "Session ended for " + context.getPackageName());
    }
}
