/*
 * Abstract ContentProvider base holding a per-thread Boolean, applyingBatch, initially null.
 */
package net.mivorio.dev622020.app687577;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {
    private final ThreadLocal<Boolean> applyingBatch = new ThreadLocal<Boolean>();
}
