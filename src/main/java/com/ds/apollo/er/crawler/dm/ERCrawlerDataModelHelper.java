/*
 * Forms the names used as registry keys: class and attribute names are wrapped in backquotes and
 * joined to the package with a dot, and backquoted attribute names can be unwrapped again.
 */
package com.ds.apollo.er.crawler.dm;

import com.ds.apollo.er.crawler.util.NameSanitizer;

public class ERCrawlerDataModelHelper {
	private ERCrawlerDataModelHelper() {
	}

	/**
	 * For example ("er", "Format") gives "er.`Format`".
	 */
	public static final String getFullyQualifiedClassName(String pkg, final String className) {
		return pkg + "." + sanitizeClassName(className); //$NON-NLS-N$
	}

	public static final String sanitizeAttributeName(final String attributeName) {
		return "`" + attributeName + "`";
	}

	public static final String unsanitizeAttributeName(final String attributeName) {
		return unsanitizeBackquotedString(attributeName);
	}

	public static final String sanitizeClassName(final String className) {
		return "`" + className + "`";
	}

	public static final String sanitizeFragmentName(final String fragmentName) {
		return NameSanitizer.sanitize(fragmentName);
	}

	private static final String unsanitizeBackquotedString(final String s) {
		int firstBackquote = s.indexOf('`');
		int lastBackquote = s.lastIndexOf('`');
		// Strips only when the backquotes are the first and last characters and are distinct;
		// "`a`" gives "a", while "`" or "a`b" is returned unchanged.
		if (firstBackquote == 0 && lastBackquote > firstBackquote && lastBackquote == s.length() - 1) {
			return s.substring(1, s.length() - 1);
		}
		return s;
	}
}
