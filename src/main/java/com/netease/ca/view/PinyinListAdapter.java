/*
 * Adapts a BaseContactAdapter model to a ListView. The row count and the items come from the
 * model's items list. Each row is inflated from layoutResId, and the model creates a holder for
 * it, which is stored in the view's tag. When a view is recycled, its holder is read back from the
 * tag and rebound to the new position.
 */
package com.netease.ca.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * 联系人列表使用的适配器，相当于对BaseContactAdapter的进一步封装。
 */
public final class PinyinListAdapter extends BaseAdapter {
	private int layoutResId;
	/*数据模型，负责创建并绑定列表项 */
	private BaseContactAdapter model = null;
	/** LayoutInflater通常用于从xml中实例化布局文件；
	 * LayoutInflater.inflat()则可以帮助实例化布局文件*/
	private LayoutInflater inflater;

	/*PinyinListAdapter的构造函数，传入数据模型和列表项布局 */
	public PinyinListAdapter(BaseContactAdapter model, int layoutResId) {
		this.layoutResId = layoutResId;
		this.model = model;
		//Returns a LayoutInflater for use in Context.
		this.inflater = LayoutInflater.from(this.model.context);
	}

	/*getCount()方法返回所传数据的个数*/
	@Override
	public final int getCount() {
		return model.items.size();
	}

	@Override
	/*根据position获取对应位置的数据项*/
	public final Object getItem(int position) {
		/*越界时返回null*/
		return position < model.items.size() ? model.items.get(position)
				: null;
	}

	@Override
	public final long getItemId(int position) {
		// Row ids are simply positions, so they are not stable across data changes.
		return position;
	}

	@Override
	/*getView()方法，用来返回一个View，作为指定位置的一个ListView的数据项*/
	public final View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		BaseContactAdapter holder = null;
		if (convertView == null) {
			/*inflate()方法根据layoutResId实例化列表项布局，不直接添加到parent中*/
			view = inflater.inflate(layoutResId, parent, false);
			// The holder is created only for a newly inflated view; it is reused each time that
			// view is recycled.
			holder = model.createHolder(view);
			view.setTag(holder);
		} else {
			view = convertView;
			holder = (BaseContactAdapter) view.getTag();
		}
		// Binding runs for new and recycled views alike, so each row's content always reflects the
		// current position.
		holder.bindView(position);
		return view;
	}
}
