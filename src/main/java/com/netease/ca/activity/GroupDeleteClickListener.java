/*
 * Confirms deleting the checked groups. It copies the ids of checked GroupItemHolder rows into an
 * array, shows a non-cancelable progress dialog, registers deleteListener and asks AccountManager
 * to delete those groups.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;

import com.netease.ca.R;
import com.netease.ca.search.AccountManager;
import com.netease.ca.view.LoadingDialog;

final class GroupDeleteClickListener implements DialogInterface.OnClickListener
{
	private GroupManagerActivity activity;

	GroupDeleteClickListener(GroupManagerActivity managerActivity)
	{
		this.activity = managerActivity;
	}

	@Override
	public final void onClick(DialogInterface d, int i)
	{
		// The array is sized from selectedCount, which GroupItemClickListener keeps in step with
		// the checked rows. Ids fill it in list order: with rows 0 and 2 checked, it holds [id of
		// row 0, id of row 2].
		long[] idsGroup = new long[this.activity.selectedCount];
		int j = 0;

		for (int k = 0; ; k++)
		{
			if (k >= this.activity.groupList.size())
			{
				this.activity.progressDialog = new LoadingDialog(this.activity);
				this.activity.progressDialog.setTitle(R.string.please_wait);
				this.activity.progressDialog.setMessage(this.activity.getString(R.string.deleteing_contact_group));
				this.activity.progressDialog.setCancelable(false);
				this.activity.progressDialog.show();
				AccountManager.getInstance().addListener(this.activity.deleteListener);
				AccountManager.getInstance().requestDeleteGroups(idsGroup);
				return;
			}

			GroupItemHolder holder = (GroupItemHolder) this.activity.groupList.elementAt(k);
			if (holder.checked)
			{
				idsGroup[j] = holder.group.id;

				j++;
			}
		}
	}
}
