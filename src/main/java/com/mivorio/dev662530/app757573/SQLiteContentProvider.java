/*
 * Abstract content provider base whose constructor sets up a per-thread Boolean slot, which starts
 * empty for every thread.
 */
package com.mivorio.dev662530.app757573;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction;

    public SQLiteContentProvider() {
        super();
        inTransaction = new ThreadLocal<Boolean>();
    }
}
