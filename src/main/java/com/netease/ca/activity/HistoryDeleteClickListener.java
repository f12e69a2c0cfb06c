/*
 * Deletes the history entries the user ticked in HistoryActivity. It gathers the checked rows,
 * deletes each entry's saved .vcf file and its stored record, then refreshes the list and resets
 * the selection footer.
 */
package com.netease.ca.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.netease.ca.R;
import com.netease.ca.app.CaApp;
import com.netease.ca.net.FileResource;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.search.AccountManager;

import java.util.Map;
import java.util.Vector;

final class HistoryDeleteClickListener implements DialogInterface.OnClickListener
{
	private HistoryActivity activity;

	HistoryDeleteClickListener(HistoryActivity historyActivity)
	{
		this.activity = historyActivity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton)
	{
		Vector entries = new Vector();
		int j;

		// Walks from the last row down, so removing row j leaves unvisited rows at their indices.
		// For [A, B, C] with B checked, B is removed at j = 1 and A is then read at j = 0.
		for (j = this.activity.items.size() - 1; ; j--)
		{
			if (j < 0)
			{
				// deleteHistory is called once with all ids, and only if at least one row was
				// checked.
				if (entries.size() > 0)
				{
					long[] ids = new long[entries.size()];

					for (int k = 0; k < entries.size(); k++)
					{
						ids[k] = ((ContactEntry) entries.get(k)).id;

						// Each file is getRecoverPath() + serverTime + ".vcf", the snapshot the sync
						// writes. For example, serverTime 1234 gives getRecoverPath() + "1234.vcf".
						String recoverpath = CaApp.getInstance().getRecoverPath();
						 recoverpath +=  ((ContactEntry) entries.get(k)).serverTime;
						 recoverpath += ".vcf";
						FileResource res = new FileResource(recoverpath, (byte) 0);
						res.delete();
					}

					AccountManager.getInstance().deleteHistory(ids);
				}

				this.activity.refreshList();
				this.activity.selectedCount = 0;

				// The delete button label resets to the delete text followed by "(0)", because
				// selectedCount is now zero.
				this.activity.adapter.notifyDataSetChanged();
				((Button) this.activity.footer.findViewById(R.id.btnBatchDelete)).setText(this.activity.getResources().getText(R.string.delete) + "(" + this.activity.selectedCount + ")");
				((Button) this.activity.footer.findViewById(R.id.btnSelectAll)).setText(this.activity.getResources().getText(R.string.select_all));
				// The delete button and footer are hidden only when no rows remain after the
				// refresh.
				if (this.activity.items.size() <= 0)
				{
					this.activity.deleteButton.setVisibility(View.GONE);
					Animation localAnimation = AnimationUtils.loadAnimation(this.activity, R.anim.footdisappear);
					this.activity.footer.startAnimation(localAnimation);
					this.activity.footer.setVisibility(View.GONE);
				}

				return;
			}

			Map m = (Map) this.activity.items.get(j);
			int checkvalue = ((Integer) m.get("check")).intValue();
			if (checkvalue == 1)
			{
				entries.add((ContactEntry) m.get("item"));
				this.activity.items.remove(j);
			}
		}
	}
}
