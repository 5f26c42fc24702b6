package com.mivorio.dev627071.app635327;

import android.os.AsyncTask;

/**
 * A lookup of a track's details that a screen runs while its progress dialog shows, and cancels
 * when the dialog is cancelled.
 */
abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result> {
}
