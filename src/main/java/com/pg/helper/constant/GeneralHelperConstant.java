/*
 * Holds the path separator that cloud and server path building share.
 */
package com.pg.helper.constant;

public class GeneralHelperConstant {

	public static final String CLOUD_PATH_SEPARATOR = "/";
}
