/*
 * Binds one row of search results, reading names from the ContactSelectView's cursor and checkbox
 * state from the item map at the same position. createHolder returns a fresh instance that caches
 * one row's child views and shares the search view, context and items, and bindView on it fills
 * those views.
 */
package com.netease.ca.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ca.R;

import java.util.List;

final class SearchResultAdapter extends BaseContactAdapter {
	private ContactSelectView searchView;

	private View itemHead;
	private TextView firstLetter;
	private ImageView contactImage;
	private TextView contactName;
	private ImageView checkBox;

	public SearchResultAdapter(ContactSelectView searchView, Context context,
			List items) {
		super(context, items);
		this.searchView = searchView;
	}

	@Override
	public final BaseContactAdapter createHolder(View view) {
		SearchResultAdapter holder = new SearchResultAdapter(searchView,
				context, items);
		holder.itemHead = view.findViewById(R.id.itemHead);
		holder.firstLetter = (TextView) view.findViewById(R.id.firstLetter);
		holder.contactImage = (ImageView) view.findViewById(R.id.contactImage);
		holder.contactName = (TextView) view.findViewById(R.id.contactName);
		holder.checkBox = (ImageView) view.findViewById(R.id.checkBoxImage);
		return holder;
	}

	@Override
	public final void bindView(int position) {
		// Search results are not grouped by letter, so the section header is always hidden.
		itemHead.setVisibility(View.GONE);

		searchView.cursor.moveToPosition(position);
		String contactName = searchView.cursor.getString(searchView.cursor
				.getColumnIndex("name"));
		// A null or blank name shows the unknown-contact string instead.
		if (contactName == null || contactName.trim().length() == 0)
			contactName = context.getString(R.string.unknow_contact_name);
		this.contactName.setText(contactName);

		// Outside multi-select the checkbox is made invisible, not gone, so it keeps its space.
		if (((Boolean) items.get(position)
				.get("contactMultiSelect")).booleanValue()) {
			checkBox.setVisibility(View.VISIBLE);
			if (((Boolean) items.get(position).get("selected"))
					.booleanValue())
				checkBox.setImageResource(R.drawable.checkbox_selected);
			else
				checkBox.setImageResource(R.drawable.checkbox_unselected);
		} else
			checkBox.setVisibility(View.INVISIBLE);
	}
}
