package android.support.v7.app.c;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;

/**
 * Stand-in for a shrunk library name that no served package has: an alert dialog builder, handing
 * on to appcompat's own AlertDialog.Builder.
 */
public class a {
    private final AlertDialog.Builder builder;

    public a(Context context) {
        builder = new AlertDialog.Builder(context);
    }

    /** The message. */
    public a b(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /** The positive button, OK. */
    public a a(DialogInterface.OnClickListener listener) {
        builder.setPositiveButton(android.R.string.ok, listener);
        return this;
    }

    /** The negative button, Cancel. */
    public a b(DialogInterface.OnClickListener listener) {
        builder.setNegativeButton(android.R.string.cancel, listener);
        return this;
    }

    public a a(DialogInterface.OnCancelListener listener) {
        builder.setOnCancelListener(listener);
        return this;
    }

    /** The content view. */
    public a a(View view) {
        builder.setView(view);
        return this;
    }

    /** The dialog can be cancelled. */
    public a a() {
        builder.setCancelable(true);
        return this;
    }

    /** Creates the dialog. */
    public AlertDialog b() {
        return builder.create();
    }
}
