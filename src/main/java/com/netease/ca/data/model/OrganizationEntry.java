/*
 * Holds one employer entry (company, job title, department and more), plus a type and label like
 * the other detail classes.
 */
package com.netease.ca.data.model;

/** An organisation (company and title) of a contact. */
public class OrganizationEntry {
	public String company;
	public int type;
	public String label;
	public String title;
	public String department;
	public String jobDescription;
	public String symbol;
	public String phoneticName;
	public String officeLocation;
	public String phoneticNameStyle;
}
