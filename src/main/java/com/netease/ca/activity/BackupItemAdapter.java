/*
 * List adapter for backup entries. Each row shows the entry title, its contact count, and a check
 * image that depends on the activity's mode. Each item in the list is a Map holding the entry
 * under "item" and an Integer flag under "check".
 */
package com.netease.ca.activity;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.data.model.BackupEntry;
import com.netease.ca.view.BaseContactAdapter;

import java.util.List;
import java.util.Map;

final class BackupItemAdapter extends BaseContactAdapter {
	public ImageView checkBox;
	private TextView titleView;
	private TextView countView;
	private BackupActivity activity;

	public BackupItemAdapter(BackupActivity activity, Context context, List items) {
		super(context, items);
		this.activity = activity;
	}

	@Override
	public final BaseContactAdapter createHolder(View convertView) {
		// A new adapter instance serves as the row holder. Its three view fields are bound from
		// convertView here, and bindView later fills them on that holder.
		BackupItemAdapter holder = new BackupItemAdapter(activity, context, items);
		holder.titleView = (TextView) convertView.findViewById(R.id.backup_title);
		holder.countView = (TextView) convertView.findViewById(R.id.backup_count);
		holder.checkBox = (ImageView) convertView.findViewById(R.id.backup_checkbox);
		return holder;
	}

	@Override
	public final void bindView(int position) {
		// The row Map must hold a BackupEntry under "item". Anything else in that slot fails the
		// cast.
		Map listItem = (Map) items.get(position);
		BackupEntry entry = (BackupEntry) listItem.get("item");

		titleView.setText(entry.title);
		// For example, a count of 12 gives "(12个联系人)".
		countView.setText("(" + entry.count + "个联系人)");

		// A check value of 0 means unselected and any other value means selected. A missing value
		// is null and throws when intValue is called.
		Integer checked = (Integer) listItem.get("check");
		// Mode 0 uses checkbox drawables and mode 1 uses radio drawables. In any other mode the
		// image is left as it was set before.
		if (activity.mode == 0) {
			if (checked.intValue() == 0) {
				checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselected));
			} else {
				checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_selected));
			}
		} else if (activity.mode == 1) {
			if (checked.intValue() == 0) {
				checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.radio_unselected));
			} else {
				checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.radio_selected));
			}
		}
	}
}
