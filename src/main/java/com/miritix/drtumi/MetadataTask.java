package com.miritix.drtumi;

import android.os.AsyncTask;

/**
 * A track-info fetch the screens keep as a handle and may cancel; being an AsyncTask, a
 * cancelled task never reaches onPostExecute, so it calls nothing back.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R>
{
}
