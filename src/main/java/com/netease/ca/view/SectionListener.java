package com.netease.ca.view;

/**
 * Told the touched row of the letter index (0 = "#", 1..26 = A..Z).
 */
public interface SectionListener {
	void scrollToSection(int section);
}
