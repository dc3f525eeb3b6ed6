/*
 * Holds the translatable user-facing strings for this package. When the class loads, the static
 * block lets NLS fill each public static String field from the properties bundle named by
 * BUNDLE_NAME, matching field names to keys.
 */
package com.ibm.rcp.dynamic.extensions;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
	private static final String BUNDLE_NAME = "com.ibm.rcp.dynamic.extensions.extensions"; //$NON-NLS-1$

	/**
	 * Field names double as bundle keys, so renaming a field also means renaming its key in the
	 * properties file.
	 */
	public static String err_saving_registry_job;
    public static String err_saving_registry_title;
    public static String err_saving_registry_msg;
    public static String confirm_edit_remove_title;
    public static String extension_edit_warning;
    public static String extension_remove_warning;
    public static String err_install_ext;
    public static String err_install_ext_tool_restrict;
    public static String err_install_downgrade;
    public static String err_getting_ext;
    public static String err_adding_extension;
    public static String warn_reinstall_extension_point;
    public static String err_extension_point_already_managed;
    public static String err_loading_default_store;
    public static String err_loading_default_store_location;


	static {
		// initialize resource bundle
		NLS.initializeMessages(BUNDLE_NAME, Messages.class);
	}

	
}
