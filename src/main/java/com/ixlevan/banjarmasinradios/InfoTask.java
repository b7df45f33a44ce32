package com.ixlevan.banjarmasinradios;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups, so a screen can keep and cancel whichever one is running.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result>
{
}
