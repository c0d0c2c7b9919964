/*
 * Loads on first start, then reloads only when content is flagged changed; the constructor sets
 * that flag.
 */
package com.service.common;

import android.content.Context;

public abstract class ChangeAwareLoader<D> extends androidx.loader.content.AsyncTaskLoader<D> {
	public ChangeAwareLoader(Context context)	{
		super(context);

		onContentChanged();
	}

	@Override
	protected void onStartLoading()	{
		if (takeContentChanged())	{
			forceLoad();
		}
	}
}
