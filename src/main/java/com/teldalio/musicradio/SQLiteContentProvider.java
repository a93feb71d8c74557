/*
 * Abstract content provider base keeping a per-thread transaction flag.
 */
package com.teldalio.musicradio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
