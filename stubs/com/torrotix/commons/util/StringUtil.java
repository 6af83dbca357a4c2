/*
 * Stand-in for the maker's com.torrotix.commons.util.StringUtil, which can't be had here. It holds
 * only the member that jpackfp calls, and hands it on to commons-text.
 */
package com.torrotix.commons.util;

import org.apache.commons.text.StringEscapeUtils;

public final class StringUtil
{
	private StringUtil()
	{
	}

	public static String escapeJava(String s)
	{
		return StringEscapeUtils.escapeJava(s);
	}
}
