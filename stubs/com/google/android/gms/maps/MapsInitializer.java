// Stand-in for Google Play services / Maps (needs the Play services app and its renderer, which no machine here has): plain in-memory members only, draws nothing.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static int initialize(Context context) {
        return 0;
    }
}
