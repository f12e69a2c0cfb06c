/*
 * Builds both search keys from a name in one pass over its characters. Han characters go through
 * pinyin4j. Latin letters and digits are kept. Anything else only marks a word boundary. A shared
 * singleton holds the single output format that every lookup uses.
 */
package com.netease.ca.util.appinfo;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 姓名索引: turns a contact's display name into { first letters, pinyin } for the pinyin table.
 * [0] holds the upper-case initials (a Chinese character gives the first letter of its pinyin, a
 * Latin word its first letter); it starts with A-Z, or with '#' when the name does not start with
 * a Chinese character or a Latin letter. [1] holds the lower-case pinyin without tones, other
 * letters and digits kept as they are.
 */
public final class AppInfoResolver {

	private static AppInfoResolver instance = null;

	public static synchronized AppInfoResolver getInstance() {
		if (instance == null) {
			instance = new AppInfoResolver();
		}
		return instance;
	}

	/**
	 * One format for every lookup; the constructor fixes it before the instance is handed out.
	 */
	private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

	private AppInfoResolver() {
		format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
		format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
		// Lower case with no tone marks and ü written as v, so 女 gives nv.
		format.setVCharType(HanyuPinyinVCharType.WITH_V);
	}

	public final String[] resolve(String name) {
		StringBuilder letters = new StringBuilder();
		StringBuilder pinyin = new StringBuilder();
		// A null name is treated as empty and yields {"#", ""}.
		String text = name == null ? "" : name.trim();
		boolean wordStart = true;

		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			String spelling = toPinyin(c);

			if (spelling != null) {
				// Each Han character adds one initial and starts a new word, so 张三 gives ZS and
				// zhangsan.
				letters.append(Character.toUpperCase(spelling.charAt(0)));
				pinyin.append(spelling);
				wordStart = true;
			} else if (Character.isLetterOrDigit(c)) {
				// A Latin letter adds an initial only at a word start; digits and other letters
				// add none. For "Li Ming2" the initials are LM and the pinyin is liming2.
				if (wordStart && isLatin(c)) {
					letters.append(Character.toUpperCase(c));
				}
				pinyin.append(Character.toLowerCase(c));
				wordStart = false;
			} else {
				// Spaces, punctuation and symbols add nothing to either key and only make the next
				// Latin letter a word start.
				wordStart = true;
			}

			// If the first character added no initial, # goes in front: "1号" gives #H and 1hao.
			if (i == 0 && letters.length() == 0) {
				letters.append('#');
			}
		}

		// Reached only for an empty trimmed name, since the first iteration always leaves letters
		// non-empty.
		if (letters.length() == 0) {
			letters.append('#');
		}
		return new String[] { letters.toString(), pinyin.toString() };
	}

	private String toPinyin(char c) {
		// Only Han characters are looked up; anything else returns null, and resolve then treats
		// it as a letter, a digit or a separator.
		if (Character.UnicodeScript.of(c) != Character.UnicodeScript.HAN) {
			return null;
		}
		try {
			String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
			// When pinyin4j lists several readings for one character, only the first is used.
			if (all != null && all.length > 0 && all[0].length() > 0) {
				return all[0];
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			// not thrown for this format
		}
		return null;
	}

	private static boolean isLatin(char c) {
		return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z');
	}
}
