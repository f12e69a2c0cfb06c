/*
 * Pairs one shared name with the raw contact ids that carry it.
 */
package com.netease.ca.data.model;

/** A group of contacts sharing one name. */
public class AppEntry {
	public String name;
	public long[] rawContactIds;
}
