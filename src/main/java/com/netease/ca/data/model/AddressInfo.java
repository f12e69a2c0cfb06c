/*
 * Holds one address both as formatted text and split into parts, with a type code and label to
 * classify it.
 */
package com.netease.ca.data.model;

/** A postal address of a contact. */
public class AddressInfo {
	public String formattedAddress;
	public int type;
	public String label;
	public String street;
	public String pobox;
	public String neighborhood;
	public String city;
	public String region;
	public String postcode;
	public String country;
}
