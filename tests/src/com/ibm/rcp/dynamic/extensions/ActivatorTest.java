package com.ibm.rcp.dynamic.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class ActivatorTest {

	/** The plug-in's own localization, the key for an unknown one, and the arguments filled. */
	@Test
	public void resourceStrings() {
		assertEquals("Dynamic Extensions", Activator.getResourceString("pluginName")); //$NON-NLS-1$ //$NON-NLS-2$
		// An unknown key comes back as itself.
		assertEquals("no.such.key", Activator.getResourceString("no.such.key")); //$NON-NLS-1$ //$NON-NLS-2$
		// A missing key is then used as its own pattern, so {0} still takes x.
		assertEquals("missing x", Activator.getResourceString("missing {0}", new String[] {"x"})); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
