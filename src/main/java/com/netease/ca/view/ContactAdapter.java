/*
 * Binds one row of the main contact list. createHolder makes a fresh instance that caches the
 * row's child views and shares this one's list view, context and items, and bindView on that
 * instance fills those views for a position. The name comes from ContactListView's shared cursor,
 * the letter header from its AlphabetIndexer, and the checkbox from the item map at the same
 * position.
 */
package com.netease.ca.view;

import android.content.Context;
import android.view.View;
import android.widget.AlphabetIndexer;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ca.R;

import java.util.List;

final class ContactAdapter extends BaseContactAdapter {
	private ContactListView contactListView;

	private View itemHead;
	private TextView firstLetter;
	private ImageView contactImage;
	private TextView contactName;
	private ImageView checkBox;


	public ContactAdapter(ContactListView contactListView, Context context,
			List items) {
		super(context, items);
		this.contactListView = contactListView;
	}

	@Override
	public final BaseContactAdapter createHolder(View view) {
		ContactAdapter holder = new ContactAdapter(contactListView, context,
				items);
		holder.itemHead = view.findViewById(R.id.itemHead);
		holder.firstLetter = (TextView) view.findViewById(R.id.firstLetter);
		holder.contactImage = (ImageView) view.findViewById(R.id.contactImage);
		holder.contactName = (TextView) view.findViewById(R.id.contactName);
		holder.checkBox = (ImageView) view.findViewById(R.id.checkBoxImage);
		return holder;
	}

	@Override
	public final void bindView(int position) {
		AlphabetIndexer indexer = contactListView.indexer;
		// After ContactListView.release sets the indexer to null, the row is left untouched, so
		// the closed cursor is not read.
		if (indexer != null) {
			int section = indexer.getSectionForPosition(position);
			// The header shows only on the first row of its section: if section "A" starts at row
			// 3, row 3 shows "A" and row 4 hides the header.
			if (indexer.getPositionForSection(section) == position) {
				String firstLetterStr = indexer.getSections()[section]
						.toString().trim();
				if (firstLetterStr == null || firstLetterStr.length() == 0)
					itemHead.setVisibility(View.GONE);
				else {
					firstLetter.setText(firstLetterStr);
					itemHead.setVisibility(View.VISIBLE);
				}
			} else
				itemHead.setVisibility(View.GONE);

			// The cursor is shared, so it is moved to this row before the name column is read.
			contactListView.cursor.moveToPosition(position);
			String contactName = contactListView.cursor
					.getString(contactListView.cursor.getColumnIndex("name"));
			if (contactName == null || contactName.trim().length() == 0)
				contactName = context.getString(R.string.unknow_contact_name);
			this.contactName.setText(contactName);

			// INVISIBLE rather than GONE keeps the checkbox's space, so names stay in line whether
			// or not multi-select is on.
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
}
