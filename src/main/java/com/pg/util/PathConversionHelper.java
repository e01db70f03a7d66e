package com.pg.util;

import com.pg.helper.constant.GeneralHelperConstant;

public class PathConversionHelper {

	/**
	 * A client path as the server keeps it: '/' separators, and a Windows drive "C:" as the folder "C".
	 * Android paths are already in that form.
	 */
	public static String getServerCompatiblePath(String path, boolean android) {
		if (path == null || android) {
			return path;
		}
		String serverPath = path.replace("\\", GeneralHelperConstant.CLOUD_PATH_SEPARATOR);
		if (serverPath.length() > 1 && serverPath.charAt(1) == ':') {
			serverPath = serverPath.charAt(0) + serverPath.substring(2);
		}
		return serverPath;
	}
}
