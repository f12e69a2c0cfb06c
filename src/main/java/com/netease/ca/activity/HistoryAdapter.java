/*
 * Binds rows of HistoryActivity's list, where each row is a map holding a ContactEntry under
 * "item" and an Integer under "check". createHolder builds a fresh adapter whose fields hold one
 * row's name view and checkbox. bindView then fills them, colouring part of the title and showing
 * the checkbox icon only in select mode.
 */
package com.netease.ca.activity;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.data.model.ContactEntry;
import com.netease.ca.view.BaseContactAdapter;

import java.util.List;
import java.util.Map;

final class HistoryAdapter extends BaseContactAdapter
{
	private TextView nameView;
	public ImageView checkBox;
    private HistoryActivity activity;

	public HistoryAdapter(HistoryActivity historyActivity, Context context, List items)
	{
		super(context, items);
		this.activity = historyActivity;
	}

	@Override
	public final BaseContactAdapter createHolder(View convertView)
	{
		HistoryAdapter adapter = new HistoryAdapter(activity, this.context, this.items);
		adapter.nameView = ((TextView) convertView.findViewById(R.id.history_name));
		adapter.checkBox = ((ImageView) convertView.findViewById(R.id.history_checkbox));

		return adapter;
	}

	@Override
	public final void bindView(int position)
	{
		Map m = (Map) items.get(position);
		ContactEntry c = (ContactEntry) m.get("item");

		// Colours the title from index 11 to its end with a fixed colour. setSpan needs the title
		// to be at least 11 characters long.
		SpannableString s = new SpannableString(c.title);
		ForegroundColorSpan span = new ForegroundColorSpan(-6710887);
		s.setSpan(span, 11, c.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		nameView.setText(s);
		if (activity.selectMode)
		{
			// In select mode, a check value of 0 shows the unselected icon and any other value
			// shows the selected one.
			int checked = ((Integer) m.get("check")).intValue();
			if (checked == 0)
				checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_unselected));
			else
				checkBox.setImageDrawable(activity.getResources().getDrawable(R.drawable.checkbox_selected));

			checkBox.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE keeps the checkbox's space, so the row layout does not shift between
			// modes.
			checkBox.setVisibility(View.INVISIBLE);
		}
	}
}
