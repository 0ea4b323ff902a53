// Stand-in for the chat library com.sked.xibchat, which is not served: in memory, no network.
package com.sked.xibchat.utils;

import android.content.Context;
import android.text.format.DateUtils;

public final class UIHelper {
    private UIHelper() {
    }

    public static String readableTimeDifferenceFull(Context context, long time) {
        return DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
