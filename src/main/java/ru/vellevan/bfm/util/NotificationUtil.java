/*
 * Builds one kind of non-cancelable alert: the load-failure title, the no-connection message and a
 * single OK button. One path shows it right away; the other returns it unshown, so the caller can
 * keep a handle and dismiss it later. Because it is non-cancelable, Back and outside taps don't
 * close it; only the button does.
 */
package ru.vellevan.bfm.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ru.vellevan.bfm.R;

public class NotificationUtil {

    public static void notifyConnectionProblem(Context context) {
        // The no-op listener still closes the dialog, since AlertDialog buttons dismiss it after
        // their listener runs.
        notifyConnectionProblem(context, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
    }

    public static void notifyConnectionProblem(Context context, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.load_failure_title)
                .setMessage(R.string.no_connection_message)
                .setPositiveButton(R.string.OK, onClickListener)
                .setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public static AlertDialog getConnectionProblemDialog(Context context, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.load_failure_title)
                .setMessage(R.string.no_connection_message)
                .setPositiveButton(R.string.OK, onClickListener).setCancelable(false);
        return builder.create();
    }

}
