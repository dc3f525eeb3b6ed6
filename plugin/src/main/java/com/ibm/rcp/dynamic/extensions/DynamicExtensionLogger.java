package com.ibm.rcp.dynamic.extensions;

import java.util.logging.Logger;

/**
 * Just a wrapper class for {@link Logger}.
 * The logger uses the resource bundle
 * "com.ibm.rcp.dynamic.extensions.extensions" for its messages.
 *    
 */ 
public class DynamicExtensionLogger {
	/**
	 * One logger per package; its messages are keys looked up in the named resource bundle rather
	 * than literal text.
	 */
	private static final Logger _logger = Logger.getLogger(DynamicExtensionLogger.class.getPackage().getName(), "com.ibm.rcp.dynamic.extensions.extensions"); //$NON-NLS-1$
	
	private DynamicExtensionLogger() {
		/* don't allow instances */
	}

	/**
	 * Every call returns the same Logger instance.
	 */
	public final static Logger get(){
		return _logger;
	}
}
