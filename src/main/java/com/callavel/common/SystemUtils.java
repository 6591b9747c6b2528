package com.callavel.common;

import java.io.File;

public class SystemUtils {

	public static boolean isEmptyString(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNotEmptyString(String str) {
		return !isEmptyString(str);
	}

	/**
	 * The folder that holds the given config file: logs go to HOME/logs, caches beside the file.
	 */
	public static String getHome(File configFile) {
		// Made absolute first so that a bare file name such as "callavel.xml" still has a parent
		// folder instead of null.
		return configFile.getAbsoluteFile().getParent();
	}
}
