package tech.alsanex.obdeto.view;

import android.content.Context;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;

/**
 * Auto stops the Loading animation after timeout to prevent infinite loading.
 */
public class AutoStopSwipeRefreshLayout extends SwipeRefreshLayout {
    /**
     * Timeout in milliseconds: 5000 ms is 5 seconds.
     */
    private static final int DEFAULT_CANCEL_TIME = 5000;
    /**
     * Bound to the looper of the thread that builds the view, so the stop task runs there.
     */
    private Handler handler = new Handler();
    private OnRefreshListener mListener;

    public AutoStopSwipeRefreshLayout(Context context) {
        super(context);
    }

    public AutoStopSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAutoStopOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
        super.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListener.onRefresh();
                // Each refresh posts a task that clears the spinner after the timeout if it is
                // still showing. An earlier pull's task is removed first, so it cannot stop this
                // one early.
                handler.removeCallbacksAndMessages(null);
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (isRefreshing()) {
                            setRefreshing(false);
                        }
                    }
                }, DEFAULT_CANCEL_TIME);
            }
        });
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
