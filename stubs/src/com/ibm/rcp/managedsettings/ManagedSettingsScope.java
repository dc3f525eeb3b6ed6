/*
 * Stand-in for the managed-settings service of the platform this plug-in was written for, where an
 * administrator's settings are pushed from a server into a preference scope. No registry serves it.
 * Here a node is the host's configuration-scope node of the same qualifier, so the values are given
 * in <configuration>/.settings/<qualifier>.prefs and what the plug-in puts there is kept.
 */
package com.ibm.rcp.managedsettings;

import org.eclipse.core.runtime.preferences.ConfigurationScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;

public class ManagedSettingsScope {

	public IEclipsePreferences getNode(String qualifier) {
		return ConfigurationScope.INSTANCE.getNode(qualifier);
	}
}
