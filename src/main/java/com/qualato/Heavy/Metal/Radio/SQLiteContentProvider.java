/*
 * Declares an abstract content provider base whose only member is a Boolean flag kept separately
 * for each thread.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

	private final ThreadLocal<Boolean> transactionFlag = new ThreadLocal<Boolean>();  // per-thread flag
}
