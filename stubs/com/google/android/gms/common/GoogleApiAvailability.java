// Stand-in for Google Play services / Maps (needs the Play services app and its renderer, which no machine here has): plain in-memory members only, draws nothing.
package com.google.android.gms.common;

import android.content.Context;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /** Always 0 (success). */
    public int isGooglePlayServicesAvailable(Context context) {
        return 0;
    }
}
