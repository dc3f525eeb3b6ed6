package com.ibm.rcp.dynamic.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

public class DynamicExtensionTest {

	/** Lone ampersands of pop-up menu contributions are doubled, other points are left alone. */
	@Test
	public void popupMenuAmpersandsAreDoubled() {
		// In the expected XML each of the three label ampersands is doubled, while the tooltip's
		// single one stays as written.
		String xml = "<extension point=\"org.eclipse.ui.popupMenus\"><action label=\"&amp; A &amp; B &amp;\" tooltip=\"A&amp;B\"/></extension>"; //$NON-NLS-1$
		assertEquals("<extension point=\"org.eclipse.ui.popupMenus\"><action label=\"&amp;&amp; A &amp;&amp; B &amp;&amp;\" tooltip=\"A&amp;B\"/></extension>", //$NON-NLS-1$
				new DynamicExtension("c", "e", xml, "org.eclipse.ui.popupMenus").getXml()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Any other point comes back unchanged.
		assertEquals(xml, new DynamicExtension("c", "e", xml, "org.eclipse.ui.views").getXml()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
