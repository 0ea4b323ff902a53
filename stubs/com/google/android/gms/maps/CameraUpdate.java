// Stand-in for Google Play services / Maps (needs the Play services app and its renderer, which no machine here has): plain in-memory members only, draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** A camera move: an optional target and an optional zoom (null = unchanged). */
public final class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
