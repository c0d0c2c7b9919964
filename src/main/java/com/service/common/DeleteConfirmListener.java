/*
 * Second step of group deletion from showGroupDialog. Its Delete button opens a confirmation
 * dialog titled with the group name and showing the delete warning. OK hands this listener to
 * DeleteConfirmedListener, which reads its fields to delete the group; Cancel does nothing.
 */
package com.service.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener
	{
		/**
		 * Package-private so that DeleteConfirmedListener can read the stored activity, callback
		 * and group id.
		 */
		final Activity activity;
	final String title;
	final CommonHelper.GroupCreateListener callback;
	final long groupId;


	DeleteConfirmListener(Activity activity, String title, CommonHelper.GroupCreateListener callback, long groupId)
		{
			this.activity = activity;
			this.title = title;
			this.callback = callback;
			this.groupId = groupId;
		}

		@Override
		public void onClick(DialogInterface dialogInterface, int i)
		{
			new AlertDialog.Builder(activity).setTitle(title)
					.setIcon(CommonHelper.resolveAttributeResourceId(activity, R.attr.V4diIconAttr))
					.setMessage(R.string.warningSureDelete)
					.setPositiveButton(android.R.string.ok, new DeleteConfirmedListener(this))
					.setNegativeButton(android.R.string.cancel, null).show();
		}

	}
