/*
 * Abstract ContentProvider base that declares only a per-thread Boolean field.
 */
package com.ixlevan.banjarmasinradios;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
	private final ThreadLocal<Boolean> batchFlag = new ThreadLocal<Boolean>();
}
