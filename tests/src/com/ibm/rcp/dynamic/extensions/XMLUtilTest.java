package com.ibm.rcp.dynamic.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

public class XMLUtilTest {

	/** Escapes, character references above 126 (one for a surrogate pair), null on a control character. */
	@Test
	public void encodeXML() {
		assertEquals("a &lt;b&gt; &amp; &quot;c&quot; &apos;d&apos; &#233;", XMLUtil.encodeXML("a <b> & \"c\" 'd' \u00e9")); //$NON-NLS-1$ //$NON-NLS-2$
		// A tab alone makes the whole result null.
		assertNull(XMLUtil.encodeXML("tab\there")); //$NON-NLS-1$
		// The surrogate pair yields one reference, 128512, not two.
		assertEquals("&#128512;", XMLUtil.encodeXML("\ud83d\ude00")); //$NON-NLS-1$ //$NON-NLS-2$
	}
}
