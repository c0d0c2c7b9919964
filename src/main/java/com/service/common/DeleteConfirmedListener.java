/*
 * Final step of group deletion: the stored callback is cast to GroupEditListener, the stored group
 * id is deleted, and the activity is refreshed only if the deletion reports success.
 */
package com.service.common;

import android.content.DialogInterface;

class DeleteConfirmedListener implements DialogInterface.OnClickListener
{
	final DeleteConfirmListener outer;

	DeleteConfirmedListener(DeleteConfirmListener outer)
	{
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int i)
	{
		// The cast requires a GroupEditListener callback; showGroupDialog adds the Delete button
		// only for existing groups.
		CommonHelper.GroupEditListener listener = (CommonHelper.GroupEditListener) this.outer.callback;
		if (listener.onDeleteGroup(this.outer.groupId))
			CommonHelper.notifyActivityListener(this.outer.activity);
	}
}
