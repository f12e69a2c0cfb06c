/*
 * Pairs building a holder for a newly inflated row with binding a position's data.
 */
package com.netease.ca.view;

import android.view.View;

/**
 * Builds the holder of one inflated row and binds it to a position.
 */
public interface ItemViewFactory {
	BaseContactAdapter createHolder(View rowView);

	void bindView(int position);
}
