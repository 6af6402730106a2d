/*
 * Abstract ContentProvider base whose only state is a bulk-operation flag kept separately for each
 * thread and initially null.
 */
package net.WeltaFen.quranmp3;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inBulkOperation;

    public SQLiteContentProvider() {
        this.inBulkOperation = new ThreadLocal<>();
    }
}
