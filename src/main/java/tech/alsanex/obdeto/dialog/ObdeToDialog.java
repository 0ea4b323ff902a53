/*
 * Static helpers that build and show AlertDialogs with fixed button labels, each starting from a
 * fresh builder made by with(). Callers pass the listener for the positive button. The Cancel
 * buttons have no listener and only close the dialog.
 */
package tech.alsanex.obdeto.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import tech.alsanex.obdeto.activity.RoutStopActivity;

public class ObdeToDialog {
    public static void showExitDialog(Context context, DialogInterface.OnClickListener onClickListener) {
        with(context).setMessage("Do you want to exit!").setPositiveButton("Exit", onClickListener).setNegativeButton("Cancel", null).show();
    }

    public static void showMessage(Context context, String message) {
        with(context).setMessage(message).setNegativeButton("Cancel", null).show();
    }

    public static AlertDialog.Builder with(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * onKey returns true for every key, so the dialog's own key handling never runs. Back
     * therefore never closes it by itself, even when cancelable is true; it only triggers the OK
     * listener.
     */
    public static void showForceToOpt(Context context, String message, boolean cancelable, final DialogInterface.OnClickListener onClickListener) {
        with(context).setMessage(message).setCancelable(cancelable).setPositiveButton("OK", onClickListener).setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Back is treated as pressing OK. A key listener gets both key-down and key-up
                // events, so only the key-up counts, once for one press.
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    onClickListener.onClick(dialogInterface, DialogInterface.BUTTON_POSITIVE);
                }
                return true;
            }
        }).show();
    }

    public static void showRequestMessage(RoutStopActivity context, String message, boolean cancelable, DialogInterface.OnClickListener onClickListener) {
        // Takes a RoutStopActivity but uses it only as the Context for the builder.
        with(context).setMessage(message).setCancelable(cancelable).setPositiveButton("OK", onClickListener).setNegativeButton("CANCEL", null).show();
    }

}
