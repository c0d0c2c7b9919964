package com.service.common;

import android.content.Context;

public abstract class ChangeAwareLoader<D> extends a.i.b.a_2<D> {
	public ChangeAwareLoader(Context context)	{
		super(context);

		q();
	}

	@Override
	protected void t()	{
		if (A())	{
			i();
		}
	}
}
