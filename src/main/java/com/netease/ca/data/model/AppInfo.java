/*
 * Describes one app in the recommended list by name, url, package name and icon file.
 */
package com.netease.ca.data.model;

/** One recommended app; icon is the icon file's name under the recommend path. */
public class AppInfo {
	public String name;
	public String url;
	public String packageName;
	public String icon;

	public AppInfo(RecommendInfo list) {
	}
}
