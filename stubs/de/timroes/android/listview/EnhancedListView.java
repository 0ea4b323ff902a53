// Stand-in for the list library de.timroes.android.listview (EnhancedListView), which is not served: a plain ListView, no swipe-to-dismiss or undo.
package de.timroes.android.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class EnhancedListView extends ListView {
    public EnhancedListView(Context context) {
        super(context);
    }

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EnhancedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
