/*
 * Abstract ContentProvider base that keeps a separate Boolean for each thread, which starts as
 * null on every thread.
 */
package com.mivorio.dev640835.app671516;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> inTransaction =
            new ThreadLocal<Boolean>();
}
