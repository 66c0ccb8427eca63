/*
 * Provides a null-or-empty test and a regex replace whose replacement may refer to groups as
 * backslash and number.
 */
package com.weldanex;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringManager {
	/**
	 * True only for null or an object equal to the empty string, so a string of spaces is not
	 * blank.
	 */
	public static boolean isBlankString(Object obj) {

		if (obj == null) {
			return true;
		} else {
			if (obj.equals("")) {
				return true;
			} else {
				return false;
			}
		}
	}
	
	public static String replaceAll(String source, String regex, String sToRep) {
		Pattern p = Pattern.compile(regex);
		Matcher matcher = p.matcher(source);
		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			String replacement = sToRep;

			// 캡쳐된 그룹들 자동 적용
			for (int i = 0, cnt = matcher.groupCount(); i <= cnt; i++) {
				// Each backslash-N in sToRep becomes the quoted text of group N. For example,
				// regex (a)(b) with sToRep \2\1 turns ab into ba.
				String ref = "\\" + i;
				if (replacement.contains(ref)) {
					replacement = replacement.replace(ref, Matcher.quoteReplacement(matcher.group(i)));
				}
			}

			matcher.appendReplacement(result, replacement);
		}

		matcher.appendTail(result);

		return result.toString();
	}
}
