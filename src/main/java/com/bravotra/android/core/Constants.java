/*
 * Holds fixed strings and one number for the SDK: a version label, a server base address that ends
 * in a slash with API paths that start without one, a conversion tracker address, a JSON version
 * number and four component names.
 */
package com.bravotra.android.core;

public class Constants {

	public final static String BRAVOTRA_SDK_VERSION = "Core_4.0.5";
	public final static String SERVER_URL = "https://sdk.adserver.example/";
	public final static String LOGS_AND_ERRORS_PATH = "api/logs/errors/native";
	public final static String CONFIG_PATH = "api/init";
	public final static String PUBLICATIONS_PATH = "api/publications";
	public final static String SCRIPTS_PATH = "api/scripts";

	public final static double DMP_JSON_VERSION = 1.006;
	
	public final static String BRAVOTRA_CONVERSION_URL = "https://tracker.conversions.example/tracker/bravotra_conversion";
	
	public final static String BRAVOTRA_DMP = "BravoTraDMP";
	public final static String BRAVOTRA_ANALYTICS = "BravoTraAnalytics";
	public final static String BRAVOTRA_GRAYLOG = "BravoTraGraylog";
	public final static String BRAVOTRA_NETWORK = "BravoTraNetwork";
}
