/*
 * Eclipse plugin activator that keeps one shared instance and holds the bundle context between
 * start and stop. When the workbench starts early, it calls DynamicExtensionRegistry.init.
 * Resource strings come from a bundle the platform loads for this plugin on first use, and any
 * failed lookup returns the key itself.
 */
package com.ibm.rcp.dynamic.extensions;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.ui.IStartup;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class Activator extends Plugin implements IStartup {
	public static final String PLUGIN_ID = "com.ibm.rcp.dynamic.extensions"; //$NON-NLS-1$
	
    private BundleContext context;
    private ResourceBundle resourceBundle;
    
    //The shared instance.
    private static Activator plugin;
    
    public Activator() {
        super();
        // The constructor publishes the shared instance and stop clears it, so getDefault returns
        // null after the plugin has stopped.
        plugin = this;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    public void start(BundleContext context) throws Exception {
        super.start(context);
        // Kept so getResourceBundle can load the bundle on first use; it is null before start and
        // after stop.
        this.context = context;
    }

    /* (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        this.context = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance.
     */
    public static Activator getDefault() {
        return plugin;
    }

    /* (non-Javadoc)
     * @see org.eclipse.ui.IStartup#earlyStartup()
     */
    public void earlyStartup() {
        DynamicExtensionRegistry.init();
    }

    public static String getResourceString(String key) {
        ResourceBundle bundle = Activator.getDefault().getResourceBundle();
        try {
            // A missing bundle or a missing key both return the key unchanged, so "a.b" yields
            // "a.b".
            return (bundle != null) ?
            bundle.getString(key) : key;
        } catch (MissingResourceException e) {
            return key;
        }
    }
    
    public static String getResourceString(String key, String[] args) {
        // Placeholders such as {0} in the looked-up pattern are filled from args by index.
        return new MessageFormat(getResourceString(key)).format(args);
    }
    
    public ResourceBundle getResourceBundle() {
        // The bundle is loaded once; if the platform returns null, the field stays null and a
        // later call tries again.
        if (resourceBundle == null && context != null) {
            final Bundle bundle = context.getBundle();
            if (bundle != null) {
                resourceBundle = Platform.getResourceBundle(bundle);
            }
        }
        return resourceBundle;
    }
}
