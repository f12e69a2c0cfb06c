/*
 * Holds one recommended-apps list; items starts as an empty list, so apps can be appended without
 * a null check.
 */
package com.netease.ca.data.model;

import java.util.ArrayList;
import java.util.List;

/** The recommended-apps list: its version, the icon archive and the apps. */
public class RecommendInfo {
	public int version;
	public String resUrl;
	public List<AppInfo> items = new ArrayList<AppInfo>();
}
