/*
 * Binds rows of OtherAppActivity's list, where each row is a map holding an AppInfo under "app".
 * createHolder makes a new adapter that keeps one row's name and icon views. bindView sets the
 * name and loads the icon from a file under the recommend directory.
 */
package com.netease.ca.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.app.CaApp;
import com.netease.ca.data.model.AppInfo;
import com.netease.ca.view.BaseContactAdapter;

import java.util.List;
import java.util.Map;

final class OtherAppAdapter extends BaseContactAdapter
{
	private TextView nameView;
	private ImageView iconView;
    private OtherAppActivity activity;

	public OtherAppAdapter(OtherAppActivity activity, Context context, List items)
	{
		super(context, items);
		this.activity = activity;
	}

	@Override
	public final BaseContactAdapter createHolder(View convertView)
	{
		// The new adapter shares this adapter's context and items list, so bindView on it reads
		// the same rows.
		OtherAppAdapter adapter = new OtherAppAdapter(activity, this.context, this.items);
		adapter.nameView = ((TextView) convertView.findViewById(R.id.otherapp_name));
		adapter.iconView = ((ImageView) convertView.findViewById(R.id.otherapp_image));

		return adapter;
	}

	@Override
	public final void bindView(int position)
	{
		Map m = (Map) items.get(position);
		AppInfo t = (AppInfo) m.get("app");
		nameView.setText(t.name);
		String recommemdPath = CaApp.getInstance().getRecommendPath();

		// The icon path is icon appended directly to getRecommendPath(). decodeFile returns
		// null for an unreadable file, which clears the image.
		Bitmap bmp = BitmapFactory.decodeFile(recommemdPath + t.icon);
		iconView.setImageBitmap(bmp);
	}
}
