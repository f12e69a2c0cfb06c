/*
 * Base for the row binders: keeps the context and the shared list of per-contact item maps.
 */
package com.netease.ca.view;

import android.content.Context;

import java.util.List;
import java.util.Map;

public abstract class BaseContactAdapter implements ItemViewFactory {
	public Context context;
	public List<Map<String, Object>> items;

	public BaseContactAdapter(Context context, List items) {
		this.context = context;
		this.items = items;
	}
}
