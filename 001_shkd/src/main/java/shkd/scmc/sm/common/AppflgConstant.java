/*
 * Holds the application name key shared by the scmc-sm code.
 */
package shkd.scmc.sm.common;

public class AppflgConstant {

	/**
	 * 应用名称
	 */
	public static final String KEY_APP_NAME = "scmc-sm";
}
