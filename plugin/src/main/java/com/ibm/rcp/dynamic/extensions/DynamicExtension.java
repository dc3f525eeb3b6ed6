/*
 * Holds one dynamic extension contribution: its contributor and extension ids, the target
 * extension point, its XML text, an optional manager URL, a duplicate-free list of widget ids and
 * a defer flag. The constructor adjusts ampersands in XML aimed at the popup-menu extension point
 * before storing it. compareTo checks equality over the ids, XML, extension point and defer flag.
 * save parses the XML and writes it into a caller's memento, wrapped with the extension point and
 * contributor data.
 */
package com.ibm.rcp.dynamic.extensions;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;

public class DynamicExtension {
	private String contributorId;
	private String extensionId;
	private String xml;
	private String managerUrl;
    /**
     * addWidgetId keeps this list free of duplicates. removeWidgetId replaces it with a new list,
     * so a list obtained earlier from getWidgetIds stops tracking later removals.
     */
    private List widgetIds =  new ArrayList();
    private String extPointId;
    private boolean defer = false;

    public DynamicExtension(String contributorId, String extensionId, String xml, 
    		String extPointId) {
		this.contributorId = contributorId;
		this.extensionId = extensionId;
		this.xml = xml;
		// extPointId must be non-null here, since equals is called on it before it is stored.
		if (extPointId.equals("org.eclipse.ui.popupMenus")) { //$NON-NLS-1$
            /*
             * Poor man's escaper: doubles standalone ampersands in popup
             * menu contributions.
             */
            if (this.xml.contains(" &amp; ")) { //$NON-NLS-1$
                // For example, the text a &amp; b becomes a &amp;&amp; b; the three passes cover
                // an ampersand between spaces, before a closing quote and after an opening quote.
                this.xml = this.xml.replaceAll(" &amp; ", " &amp;&amp; "); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (this.xml.contains(" &amp;\"")) { //$NON-NLS-1$
                this.xml = this.xml.replaceAll(" &amp;\"", " &amp;&amp;\""); //$NON-NLS-1$ //$NON-NLS-2$
            }
            if (this.xml.contains("\"&amp; ")) { //$NON-NLS-1$
                this.xml = this.xml.replaceAll("\"&amp; ", "\"&amp;&amp; "); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        this.extPointId = extPointId; 
	}
	
	public String getContributorId() {
		return contributorId;
	}
	public void setContributorId(String contributorId) {
		this.contributorId = contributorId;
	}
	public String getExtensionId() {
		return extensionId;
	}
	public void setExtensionId(String extensionId) {
		this.extensionId = extensionId;
	}
	public String getManagerUrl() {
		return managerUrl;
	}
	public void setManagerUrl(String managerUrl) {
		this.managerUrl = managerUrl;
	}
	/**
	 * Returns the live list, so callers can add to it without the duplicate check.
	 */
	public List getWidgetIds() {
		return widgetIds;
	}
	public void addWidgetId(String widgetId) {
		if (!widgetIds.contains(widgetId))
			widgetIds.add(widgetId);
	}
	
	public String getXml() {
		return xml;
	}

	public void setXml(String xml) {
		this.xml = xml;
	}

	public String getExtPointId() {
		return extPointId;
	}

	public void setExtPointId(String extPointId) {
		this.extPointId = extPointId;
	}

	/**
	 * @return the defer
	 */
	public boolean getDefer() {
		return defer;
	}

	/**
	 * @param defer the defer to set
	 */
	public void setDefer(boolean defer) {
		this.defer = defer;
	}
	
	public boolean compareTo(DynamicExtension ext) {
		
		// managerUrl and widgetIds play no part in the comparison; a null in any of the four
		// compared strings on this object throws NullPointerException.
		if (contributorId.equals(ext.getContributorId()) &&
				extensionId.equals(ext.getExtensionId()) &&
				xml.equals(ext.getXml()) &&
				extPointId.equals(ext.getExtPointId()) &&
				defer == ext.getDefer()) {
			return true;
		} else {
			return false;
		}
	}
	
	public void removeWidgetId(String id) {
		String[] list = (String[]) widgetIds.toArray(new String[0]);
		List newList = new ArrayList();
		// Drops every entry equal to id, not just the first one; a null id throws
		// NullPointerException.
		for (int i = 0; i < list.length; i++) {
			if (!id.equals(list[i]))
				newList.add(list[i]);
		}
		widgetIds = newList;
	}
	
    /**
     * Save this dynamic extension to the given memento.
     * 
     * This will parse the XML for this extension and include it in the
     * contribution.
     * 
     * @param memento
     * @param includeDetails	will include the managerURL and widgetIds if true
     */
    public void save( XMLMemento memento, boolean includeDetails) {        
        try {
            // Parsing comes first, so malformed XML throws before anything is added, and the catch
            // leaves the caller's memento unchanged.
            XMLMemento xmlMemento = XMLMemento.createReadRoot(new StringReader(xml));
            XMLMemento extensionMemento = XMLMemento.createWriteRoot(
                "dynamicExtension"); //$NON-NLS-1$
            extensionMemento.putString("extensionPoint", //$NON-NLS-1$
            	extPointId);
            XMLMemento contribution = (XMLMemento) extensionMemento.createChild(
                "contribution"); //$NON-NLS-1$
            contribution.putString("contributorId", contributorId); //$NON-NLS-1$
            if (includeDetails) {
                String url = getManagerUrl();
                // A null or empty URL writes no managerUrl attribute.
                if ((url != null) && (url.length() > 0)) {
                    contribution.putString("managerUrl", url); //$NON-NLS-1$
                }
                
                if (getWidgetIds().size() > 0) {
        			// Joins the ids with commas and no trailing separator, so ids a and b give
        			// a,b.
        			StringBuffer ids = new StringBuffer();
        			Iterator it = getWidgetIds().iterator();
        			while (it.hasNext()) {
                        ids.append(it.next());
                        if (it.hasNext())
                        	ids.append(","); //$NON-NLS-1$
        			}
        			contribution.putString("widgetId", ids.toString()); //$NON-NLS-1$
                }
            }
            // Nests the parsed XML under contribution, then attaches the whole dynamicExtension
            // tree to the caller's memento.
            contribution.copyChild(xmlMemento);
            memento.copyChild(extensionMemento);
        } catch (WorkbenchException e) {
            // Invalid XML, do not include
            e.printStackTrace();
        }
    }
}
