package com.linecorp.toss.support.util;

import android.os.AsyncTask;

/**
 * AsyncTask for the app's background work: doInBackground runs on the executor given to
 * executeOnExecutor, onPostExecute on the main thread.
 */
public abstract class AsyncTaskEx<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
