package com.melvitix.pe.common.util;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the platform's string utilities, which this library cannot have; only what the
 * rule pools call.
 */
public class CsiiUtils {

	/**
	 * Splits a comma-separated list into a Set of its trimmed items, skipping empty ones.
	 */
	public static Set<String> string2Set(String str) {
		Set<String> set = new HashSet<String>();
		for (String item : str.split(",")) {
			String trimmed = item.trim();
			if (trimmed.length() > 0) {
				set.add(trimmed);
			}
		}
		return set;
	}

}
