package com.mivorio.dev627071.app635327;

import android.content.Context;

/**
 * The text a screen shares when it has no track to name: the app's name.
 */
final class StringLookup {

    private StringLookup() {
    }

    static int getDefaultTitleId(Context context) {
        return R.string.app_name;
    }

    /** The text of a string id, or of the default one when the id is -1. */
    static String getDefaultTitle(Context context, int id) {
        return context.getString(id == -1 ? getDefaultTitleId(context) : id);
    }
}
