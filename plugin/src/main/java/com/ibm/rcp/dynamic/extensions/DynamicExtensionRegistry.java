/*
 * Keeps a file-backed record of extensions added to the Eclipse extension registry at runtime, and
 * installs them into the registry again when the single instance is built. The constructor reads
 * dynamicRegistry.xml from the plugin state location and parses it into per-point maps. Views are
 * installed first, then the other points that the admin preferences allow. Three shared maps index
 * the tracked extensions: by extension point and "contributorId|extensionId", by manager URL, and
 * by widget id. Add and remove paths keep these maps in step, and saveStore rewrites the whole
 * file from the per-point map. The initiated flag splits startup loading from runtime calls: it
 * controls deferral, startup-item skipping and when saves happen.
 */
package com.ibm.rcp.dynamic.extensions;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.eclipse.core.internal.registry.ExtensionRegistry;
import org.eclipse.core.runtime.ContributorFactoryOSGi;
import org.eclipse.core.runtime.IContributor;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.WorkbenchException;
import org.eclipse.ui.XMLMemento;
import org.eclipse.ui.progress.UIJob;
import org.osgi.framework.Bundle;
import org.osgi.service.prefs.BackingStoreException;

/**
 * This registry is responsible for reading/writing the Extensions XML file, and keeping track of the dynamics. 
 */
public class DynamicExtensionRegistry 
{
	/**
	 * Bundle id used to find the state location that holds dynamicRegistry.xml; if no bundle has
	 * this id, the store path stays null.
	 */
	public static final String PLUGIN_ID = "com.ibm.rcp.dynamic.extensions";
	public static final String ADDED_ACTION = "addedAction";
	public static final String REMOVED_ACTION = "removedAction";

	/**
	 * Platform registry, cast to the internal ExtensionRegistry wherever a temporary user token is
	 * needed to add or remove contributions.
	 */
	static private IExtensionRegistry registry;
	/**
	 * Lazily created single instance; see getInstance.
	 */
	private static DynamicExtensionRegistry dynamicRegistry;
	/**
	 * Full path of dynamicRegistry.xml in the state location, used by saveStore; null when the
	 * bundle could not be found.
	 */
	private String defaultStorePath;
	/**
	 * Extension point id -> (contributorId + BAR + extensionId -> DynamicExtension). saveStore
	 * writes the file from this map, and removals drop inner maps once they become empty.
	 */
	private HashMap dynamicRegistryMap = new HashMap ();
	/**
	 * Manager URL -> map keyed like the inner maps above; it only holds extensions whose URL is
	 * non-empty.
	 */
	private Map managedRegistryEntriesMap = new HashMap();
	/**
	 * Widget id -> list of DynamicExtension; a list never holds the same extension twice, and
	 * empty lists are removed.
	 */
	private Map extensionsByWidgetId = new HashMap();
	/**
	 * Becomes true once the constructor has loaded a store. Before that, defer flags are ignored,
	 * startup items are processed, adds do not save, and migration marks the store for a later
	 * save.
	 */
	private boolean initiated = false;
	/**
	 * Set by readStore during construction when gadget entries were rewritten, so the constructor
	 * saves the migrated file.
	 */
	private boolean needToSaveStoreAfterInit = false;
	/**
	 * Extension ids that addDynamicExtensionWithoutSaving refuses, whatever the contributor or
	 * point.
	 */
	private List restrictedDataInstallIds = Collections.EMPTY_LIST;
	/**
	 * Element and attribute names of the store: a dynamicExtensions root with a version attribute,
	 * dynamicExtension children with an extensionPoint attribute, and contribution children with
	 * contributorId, managerUrl, comma-separated widgetId and defer, each holding one extension
	 * element.
	 */
	protected static final String DYNAMIC_EXTENSIONS = "dynamicExtensions";
	protected static final String DYNAMIC_EXTENSION = "dynamicExtension";
	protected static final String CONTRIBUTION = "contribution";
	protected static final String MANAGER_URL = "managerUrl";
	protected static final String WIDGET_ID = "widgetId";
	protected static final String CONTRIBUTOR_ID = "contributorId";
	protected static final String DEFER = "defer";
	protected static final String EXTENSION_POINT = "extensionPoint";
	protected static final String EXTENSION = "extension";
	private static final String ORG_ECLIPSE_UI_VIEWS = "org.eclipse.ui.views";
	/**
	 * Scopes that getScope may return; userControlAllowed refuses EDIT and REMOVE for extensions
	 * whose manager URL maps to either one.
	 */
	public static final String CATALOG_PUSH_SCOPE = "catalog.push";
	public static final String USER_CATALOG_SCOPE = "user.catalog";
	public static final String TOOLBOX_PLUGIN_ID = "com.ibm.rcp.toolbox";
	public static final String VERSION="version";
	public static final String VERSION_NUMBER="1.1";
	/**
	 * Action names accepted by userControlAllowed and askToControlExtensions; any other string is
	 * neither blocked nor given a warning text.
	 */
	public static final String EDIT = "EDIT";
	public static final String REMOVE = "REMOVE";
	/**
	 * Gadget migration values: readStore swaps this view class and icon for the OpenSocial ones
	 * when the migration preference is on.
	 */
	private static final String GOOGLE_GADGET_VIEW = "com.ibm.rcp.toolbox.google.provider.GadgetContainerView";
	private static final String OPEN_SOCIAL_VIEW = "com.ibm.rcp.toolbox.opensocial.provider.OpenSocialContainerSidebarView";
	/**
	 * Separator inside map keys; saveStore and processExtensionPointMap split keys at its first
	 * occurrence to recover the contributor id.
	 */
	private static final String BAR = "|";
	private static final String GOOGLE_GADGET_ICON = "google.gif";
	private static final String OPEN_SOCIAL_ICON = "OpenSocialWidget_Icon_16.png";
	
	
	private ListenerList propertyChangeListeners = new ListenerList();
	
	private static final Logger _logger = Logger.getLogger(
		    DynamicExtensionRegistry.class.getPackage().getName(), "com.ibm.rcp.dynamic.extensions.extensions");
	/**
	 * Admin preference node: a boolean turns on the extension point allow-list, and a
	 * comma-separated value lists the allowed points, with the default list below.
	 */
	private static final String TOOLBOX_PREFERENCE_NODE_KEY = "com.ibm.rcp.toolbox.admin";
	private static final String RESTRICT_EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY = "toolboxspecifyExtPtIDs";
	private static final boolean DEFAULT_RESTRICT_EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY = false;
	private static final String EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY = "toolboxdynamicExtPtIDs";
	private static final String DEFAULT_EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY = "org.eclipse.ui.popupMenus,com.ibm.rcp.content.contentTypes,com.ibm.rcp.annotation.regex.regexTypes,com.ibm.rcp.ui.shelfViews,org.eclipse.ui.views,org.eclipse.ui.viewActions,com.ibm.rcp.search.engines.searchEngines,com.ibm.rcp.search.ui.searchBarSets";
	/**
	 * Admin boolean that turns on gadget migration while the store is read.
	 */
	private static final String MIGRATE_GOOGLE_GADGETS_TO_OPENSOCIAL = "migrateGoogleGadgetToOpenSocial";
	private static final String GOOGLE_GADGET_PROVIDER_ID = "com.ibm.rcp.toolbox.google.provider";
	private static final String OPEN_SOCIAL_PROVIDER_ID = "com.ibm.rcp.toolbox.opensocial.provider";

	
	/**
	 * The first call builds the instance, and the constructor reads the store and installs the
	 * extensions, so that first call does file and registry work.
	 */
	public static DynamicExtensionRegistry getInstance()
	{
		if (dynamicRegistry == null)
		{
			dynamicRegistry = new DynamicExtensionRegistry();
		}
		return dynamicRegistry;
	}
	
	private DynamicExtensionRegistry()
	{
		// Both the install and the removal paths cast this registry to ExtensionRegistry, so a
		// different registry implementation would fail there.
		registry = RegistryFactory.getRegistry();
		
		Bundle bundle = Platform.getBundle(PLUGIN_ID);
		
		if (bundle != null)
		{
			IPath storePath = Platform.getStateLocation(bundle);
			
			if (storePath != null)
			{
				// For example a state location of /ws/.metadata/plugins/x gives
				// /ws/.metadata/plugins/x/dynamicRegistry.xml.
				defaultStorePath = storePath + File.separator + "dynamicRegistry.xml";
				// Tracking is on so every loaded extension enters the maps. Null launch arguments
				// keep the stored manager URLs and widget ids. A false result comes from a parse
				// error or from any install failure.
				if (!loadStore(defaultStorePath, true, null, null))
				{
					_logger.log(Level.SEVERE, Messages.err_loading_default_store);
					// The file is rebuilt from whatever got tracked. After a parse error the map
					// is empty, so an empty store is written. An extension whose contributor
					// bundle is missing was never tracked, so it drops out of the file.
					saveStore();
				}
				else
				{
					if (needToSaveStoreAfterInit)
					{
						// Entries were migrated while reading the store; persist them now
						saveStore();
					}						
				}
				
				// Set even after a failed load; from here on adds save right away, defer flags are
				// honoured, and startup items are skipped on later loads.
				initiated = true;
			}
			else
			{
				_logger.log(Level.SEVERE, Messages.err_loading_default_store_location);
			}
		}
		else
		{
			// Without the bundle, initiated stays false, so addDynamicExtension and
			// loadDynamicExtensionsFromFile never save.
			defaultStorePath = null;
			_logger.log(Level.SEVERE, Messages.err_loading_default_store);
		}
	}

	/**
	 * Package-level hook that forces the singleton, and with it the startup load, to be created.
	 */
	static void init()
	{
		DynamicExtensionRegistry.getInstance();
	}	
	
	/**
	 * Returns true when the file is absent. Otherwise it returns true only when the views pass
	 * succeeded and every other allowed point installed cleanly.
	 */
	private boolean loadStore(String filePath, boolean trackChanges, String launchUrl, String launchWidgetId)
	{
		File registryStore = new File(filePath);
		
		if (registryStore.exists())
		{
			// Null means the file could not be read or parsed; nothing has been installed at that
			// point.
			Map extensionSetMap = readStore(registryStore, launchUrl, launchWidgetId);
			
			if (extensionSetMap == null)
			{
				return false;
			}

			boolean actionContribsInstalledStatus; 
			
			if (isInstallEnabledForExtensionPoint(ORG_ECLIPSE_UI_VIEWS))
			{
				// Views are installed before the other extension points
				actionContribsInstalledStatus = processExtensionPointMap (ORG_ECLIPSE_UI_VIEWS, (Map)extensionSetMap.get(ORG_ECLIPSE_UI_VIEWS), 1, trackChanges);
			}
			else
			{
				// A disabled views point fails the whole load even when the store holds no views.
				// For example, a store with only popupMenus entries and an allow-list of only
				// popupMenus returns false.
				actionContribsInstalledStatus = false;
				String messageArg[] = {ORG_ECLIPSE_UI_VIEWS};
				_logger.log(Level.SEVERE, Messages.err_install_ext, messageArg);
			}
			
			boolean otherStatus = true;
			
			ArrayList list = new ArrayList();
			for (Iterator i = extensionSetMap.keySet().iterator(); i.hasNext();)
			{	
				String extPointId = (String)i.next();
				if (isInstallEnabledForExtensionPoint(extPointId))
				{
					// We've done org.eclipe.ui.views above
					if (extPointId.equals(ORG_ECLIPSE_UI_VIEWS))
					{
						continue;
					}
					// The action value 1 means install; trackChanges passes through so loaded
					// entries are indexed.
					boolean ret = processExtensionPointMap (extPointId, (Map)extensionSetMap.get(extPointId), 1, trackChanges);
					// Once false it stays false, but the remaining points are still processed.
					otherStatus = otherStatus ? ret : false;
				}
				else
				{
					otherStatus = false;
					String messageArg[] = {extPointId};
					_logger.log(Level.SEVERE, Messages.err_install_ext, messageArg);
					// Points not allowed are collected so their tracked entries can be dropped and
					// the file rewritten.
					list.add(extPointId);
				}

			}
			
			if (list.size() > 0)
			{
				// At startup these points were never added to the maps, so the save below simply
				// leaves their entries out of the file. At runtime any entries already tracked for
				// them are removed from the registry as well.
				removeRestrcitedExtPts(list);
				saveStore();
			}
			
			if (actionContribsInstalledStatus && otherStatus)
			{
				return true;
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Parses the store into extension point id -> (contributorId + BAR + extensionId ->
	 * DynamicExtension) without touching the registry. Returns null on an I/O or parse error.
	 */
	private Map readStore (File registryStore, String launchUrl, String launchWidgetId)
	{
		Map extensionSetMap = new HashMap();
		BufferedReader reader = null;
		
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(registryStore), "UTF-8"));
			XMLMemento dynamicRegistryDoc = XMLMemento.createReadRoot (reader);
			IMemento[] dynamicExtensionMementos = dynamicRegistryDoc.getChildren(DYNAMIC_EXTENSION);
			// Read once per call from the admin node; when false, contributor ids and XML are kept
			// as stored.
			boolean changeGoogleGadgetToOpenSocialGadget = getAdminPreferences().getBoolean(MIGRATE_GOOGLE_GADGETS_TO_OPENSOCIAL, false);
			for (int i = 0; i < dynamicExtensionMementos.length; i++)
			{
				IMemento xmlExtension = dynamicExtensionMementos[i];
				String extensionPoint = xmlExtension.getString(EXTENSION_POINT);
				IMemento[] contributions = xmlExtension.getChildren(CONTRIBUTION);
				for (int j = 0; j < contributions.length; j++)
				{
					IMemento contribution = contributions [j];
					String contributorId = contribution.getString(CONTRIBUTOR_ID);
					
					if (changeGoogleGadgetToOpenSocialGadget && contributorId.equals(GOOGLE_GADGET_PROVIDER_ID))
					{
						_logger.logp(Level.FINEST, getClass().getName(), "readStore", "Changing the dynamic extension contributorId from " + GOOGLE_GADGET_PROVIDER_ID + " to " + OPEN_SOCIAL_PROVIDER_ID);
						contributorId = OPEN_SOCIAL_PROVIDER_ID;
						// At runtime this flag is left alone; loadDynamicExtensionsFromFile saves
						// on its own when tracking.
						if (!initiated)
						{
							needToSaveStoreAfterInit = true;
						}
					}
					
					String defer = contribution.getString(DEFER);
					String managerUrl = contribution.getString(MANAGER_URL);
					String widgetIdsStr = contribution.getString(WIDGET_ID);
					IMemento[] extensions = contribution.getChildren(EXTENSION);
					// A contribution without an extension child is skipped; when there are
					// several, only the first is used.
					if (extensions != null && extensions.length > 0)
					{
						XMLMemento extension = (XMLMemento)extensions [0];
						String extensionId = extension.getString("id");
						StringWriter writer = new StringWriter ();
						// The extension is serialised and then flattened to one line by stripping
						// encoded and literal line breaks.
						extension.save(writer);
						String xml = writer.toString();
						xml = xml.replaceAll("&#x0A;", "");
						xml = xml.replaceAll("\r","");
						xml = xml.replaceAll("\n", "");
						
						if (changeGoogleGadgetToOpenSocialGadget)						
						{
							if (xml.contains(GOOGLE_GADGET_VIEW))
							{
								_logger.logp(Level.FINEST, getClass().getName(), "readStore", "Changing the dynamic extension sidebar view class to the opensocial sidebar view class for ext->{0}", extensionId);
								xml = xml.replaceAll(GOOGLE_GADGET_VIEW, OPEN_SOCIAL_VIEW).replaceAll( GOOGLE_GADGET_ICON, OPEN_SOCIAL_ICON);
								if (!initiated)
								{
									needToSaveStoreAfterInit = true;
								}
							}
							else if (xml.contains(BAR + GOOGLE_GADGET_PROVIDER_ID))
							{
								xml = xml.replaceAll(GOOGLE_GADGET_PROVIDER_ID, OPEN_SOCIAL_PROVIDER_ID);
								if (!initiated)
								{
									needToSaveStoreAfterInit = true;
								}
							}
						}
						// XMLMemento.save writes an XML declaration first; this keeps only the
						// text from the extension element on.
						xml = xml.substring(xml.indexOf("<extension"));
						Map xmlExtensionsInContributionMap = (Map)extensionSetMap.get(extensionPoint);
						if (xmlExtensionsInContributionMap == null)
						{
							// The inner map is created on the first contribution for a point and
							// stored back below.
							xmlExtensionsInContributionMap = new HashMap (); 
						}

						DynamicExtension dynamicExtension = new DynamicExtension (contributorId, extensionId, xml, extensionPoint);
						if (defer != null)
						{
							// Without a defer attribute the extension keeps the default set by
							// DynamicExtension.
							dynamicExtension.setDefer(Boolean.parseBoolean(defer));
						}
						// A launch URL replaces the stored manager URL for every extension in the
						// file; the same holds for the launch widget id below.
						if (launchUrl != null)
						{
							dynamicExtension.setManagerUrl(launchUrl);
						}
						else if (managerUrl != null && managerUrl.length() > 0)
						{
							dynamicExtension.setManagerUrl(managerUrl);
						}
						if (launchWidgetId != null)
						{
							dynamicExtension.addWidgetId(launchWidgetId);
						}
						else if (widgetIdsStr != null && widgetIdsStr.length() > 0)
						{
							// Splits the stored list, for example "w1,w2" gives widget ids w1 and
							// w2; empty tokens are skipped by StringTokenizer.
							StringTokenizer tokenizer = new StringTokenizer(widgetIdsStr, ",");
							while (tokenizer.hasMoreTokens())
							{
								dynamicExtension.addWidgetId(tokenizer.nextToken());
							}
						}
						// A later contribution with the same contributor and extension id in the
						// same point replaces the earlier one.
						xmlExtensionsInContributionMap.put(contributorId + BAR + extensionId, dynamicExtension);
						extensionSetMap.put(extensionPoint, xmlExtensionsInContributionMap);
					}
				}		
			}
		} 
		catch (IOException e) 
		{
			// Returning null makes loadStore report failure without installing anything.
			e.printStackTrace();
			return null;
		} 
		catch (WorkbenchException e) 
		{
			e.printStackTrace();
			return null;
		} 
		finally
		{
			if (reader != null)
			{
				try 
				{
					reader.close();
				}
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		return extensionSetMap;
	}

	/**
	 * This method will not allow duplicated extensions with the same extension id and contributor id in the same extension poing .
	 * 
	 * @return true if install succeeds
	 * 
	 */
	synchronized public boolean addDynamicExtension(DynamicExtension dynamicExtension, boolean trackChanges)
	{
		// Saving happens only at runtime; during the constructor's load, one save follows the
		// whole load instead of one per extension.
		boolean retVal = addDynamicExtensionWithoutSaving(dynamicExtension, trackChanges);
		if (trackChanges && initiated)
		{
		    saveStore();
		}		
		return retVal;		
	}

	/**
	 * Installs one extension into the registry unless deferred, and records it in the maps when
	 * trackChanges is set. An already-tracked extension with the same key is merged, replaced or
	 * refused depending on XML equality and manager URLs.
	 */
	synchronized private boolean addDynamicExtensionWithoutSaving(DynamicExtension dynamicExtension, boolean trackChanges)
	{
		// At startup every extension is registered whatever its defer flag; only runtime adds may
		// defer.
		boolean defer = initiated && dynamicExtension.getDefer();
		String xml = dynamicExtension.getXml();
		String extensionId = dynamicExtension.getExtensionId();
		String contributorId = dynamicExtension.getContributorId();
		String extPtId = dynamicExtension.getExtPointId();
		
		// Checked by extension id alone, before any lookup, so a restricted id is refused for
		// every contributor and point.
		if (restrictedDataInstallIds.contains(extensionId))
		{
			String[] messageArgs = {extensionId, contributorId, extPtId};
			_logger.log(Level.SEVERE, Messages.err_install_ext_tool_restrict, messageArgs);
			return false;
		}
		
		DynamicExtension existingDynamicExtension = getDynamicExtension(extensionId, extPtId, contributorId); 
		if (existingDynamicExtension != null)
		{
			// When compareTo reports the same extension, nothing is registered again: the existing
			// object keeps its place and only gains the new widget ids and a missing URL.
			if (existingDynamicExtension.compareTo(dynamicExtension))
			{
				// Same extension already installed: merge the widget ids into the existing one
				List widgetsIds = dynamicExtension.getWidgetIds(); // save list of the associated widgets.
				for (Iterator i = widgetsIds.iterator(); i.hasNext();)
				{
					String widgetId = (String)i.next();
					existingDynamicExtension.addWidgetId(widgetId);
				}
				
				if (existingDynamicExtension.getManagerUrl() == null)
				{
					existingDynamicExtension.setManagerUrl(dynamicExtension.getManagerUrl());
				}
				// Re-indexing adds the merged widget ids to extensionsByWidgetId and, if a URL was
				// just set, to the URL map.
				if (trackChanges)
				{
					putDynamicExtensionInTrackingMaps(existingDynamicExtension);
				}
				return true;
			}
			// An unmanaged copy may not replace a managed one; for example an existing URL "u"
			// with a new null URL is refused.
			if (dynamicExtension.getManagerUrl() == null && existingDynamicExtension.getManagerUrl() != null)
			{
				String[] msgArgs = {existingDynamicExtension.getExtPointId(), existingDynamicExtension.getExtensionId()};
				_logger.log(Level.SEVERE, Messages.err_install_downgrade, msgArgs);
				return false;
			}
			// A replacement is allowed when the manager URLs are the same or the old one has none.
			// The old entry is removed, and its widget ids are carried over to the new one. If
			// both URLs are set but differ, the install is refused.
			if (dynamicExtension.getManagerUrl() != null && dynamicExtension.getManagerUrl().equals(existingDynamicExtension.getManagerUrl())|| existingDynamicExtension.getManagerUrl() == null)
			{
				// The old widget ids are read before removal so the replacement inherits them.
				List widgetsIds = existingDynamicExtension.getWidgetIds(); // save list of the associated widgets.
				if (widgetsIds.size() > 0)
				{
					String msgArgs[] = new String [1];
					msgArgs [0] = existingDynamicExtension.getExtensionId() + ":" + existingDynamicExtension.getExtPointId();  
					_logger.log(Level.WARNING, Messages.warn_reinstall_extension_point, msgArgs);
				}
				// The public overload removes the old extension from the registry and the maps and
				// rewrites the store before the new version is installed.
				removeDynamicExtension(extensionId, contributorId, extPtId);
				for (Iterator i = widgetsIds.iterator(); i.hasNext();)
				{
					String widgetId = (String)i.next();
					dynamicExtension.addWidgetId(widgetId);
				}
			}
			else if (dynamicExtension.getManagerUrl() != null && existingDynamicExtension.getManagerUrl() != null)
			{
				String msgArgs[] = new String [1];
				msgArgs [0] = existingDynamicExtension.getExtensionId() + ":" + existingDynamicExtension.getExtPointId();  
				_logger.log(Level.SEVERE, Messages.err_extension_point_already_managed, msgArgs);
				return false;
			}
			
		}

		// Map the old toolbox action class names to their internal packages
		xml = xml.replaceAll("com.ibm.rcp.toolbox.actions.ShelfPageRemoveAction", "com.ibm.rcp.toolbox.internal.action.ShelfPageRemoveAction");
		xml = xml.replaceAll("com.ibm.rcp.toolbox.GenericWebAction", "com.ibm.rcp.toolbox.internal.action.GenericWebAction");

		// addContribution expects plugin.xml content, so the extension is wrapped in a plugin root
		// with a UTF-8 declaration.
		StringBuffer xmlToInstall = new StringBuffer();
		xmlToInstall.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		xmlToInstall.append("<plugin>");
		xmlToInstall.append(xml);
		xmlToInstall.append("</plugin>");

		boolean addStatus = true;
		// A deferred extension is not registered, yet it is still tracked below and the call
		// reports true.
		if (!defer)
		{
			// really install the extensions
			Bundle contributorBundle = Platform.getBundle(contributorId);
			// Failing here comes before tracking, so the extension is not recorded and the next
			// save leaves it out of the file.
			if (contributorBundle == null)
			{
				String msgArgs[] = new String[2];
				msgArgs[0] = contributorId;
				msgArgs[1] = xml;
				_logger.log(Level.SEVERE, Messages.err_adding_extension, msgArgs);
				return false;
			}
	
			Object userToken = ((ExtensionRegistry) registry).getTemporaryUserToken();
			IContributor contributor = ContributorFactoryOSGi.createContributor(contributorBundle);
	
			ByteArrayInputStream bais = null;
			try
			{
				bais = new ByteArrayInputStream(xmlToInstall.toString().getBytes("UTF-8"));
				// The persist argument is false, so the registry does not keep the contribution
				// itself; it comes back only through this store at the next start.
				addStatus = registry.addContribution(bais, contributor, false, null, null, userToken);
			}
			catch(UnsupportedEncodingException e)
			{
				e.printStackTrace();
				return false;
			}
			finally
			{
				if(bais != null)
				{
					try
					{
						bais.close();
					}
					catch(IOException e){}
				}
			}
		}		
		
		// Tracking happens whatever addContribution returned, so a rejected contribution is still
		// recorded and saved.
		if (trackChanges)
		{
			//Add it to the XML dump 
			Map extensionsInPtMap = (Map) dynamicRegistryMap.get(dynamicExtension.getExtPointId());
			
			if (extensionsInPtMap == null)
			{
				extensionsInPtMap = new HashMap();
			}
			// Replaces any tracked entry with the same contributor and extension id in this point.
			extensionsInPtMap.put(dynamicExtension.getContributorId() + BAR + dynamicExtension.getExtensionId(), dynamicExtension);			
	        dynamicRegistryMap.put(dynamicExtension.getExtPointId(), extensionsInPtMap);
            putDynamicExtensionInTrackingMaps(dynamicExtension);
		}
		
		return addStatus;
	}
	
	/**
	 * Adds the extension to the URL index when its URL is non-empty and to each of its widget
	 * lists. An extension already in a list is not added twice, so calling this again after a
	 * merge only adds the new widget ids.
	 */
	synchronized public void putDynamicExtensionInTrackingMaps(DynamicExtension dynamicExtension)
	{
		String managerUrl = dynamicExtension.getManagerUrl();
		if (managerUrl != null && managerUrl.length() > 0)
		{
			Map extensionsManagedByUrlMap = (Map)managedRegistryEntriesMap.get(managerUrl);
            if (extensionsManagedByUrlMap == null)
            {
            	extensionsManagedByUrlMap = new HashMap();
            }
            extensionsManagedByUrlMap.put(dynamicExtension.getContributorId() + BAR + dynamicExtension.getExtensionId(), dynamicExtension);
            managedRegistryEntriesMap.put(managerUrl, extensionsManagedByUrlMap);            		
		}
		// Add it to the list of extensions associated with widgets
		List widgetIdsList = dynamicExtension.getWidgetIds();
		if (widgetIdsList.size() > 0)
		{
			for (Iterator i = widgetIdsList.iterator(); i.hasNext();)
			{
				String widgetId = (String)i.next();
				List dynamicExtensionsWithWidgetId = (List)extensionsByWidgetId.get(widgetId);
				if (dynamicExtensionsWithWidgetId == null)
				{
					dynamicExtensionsWithWidgetId = new ArrayList();
				}
				if (!dynamicExtensionsWithWidgetId.contains(dynamicExtension))
				{
					dynamicExtensionsWithWidgetId.add(dynamicExtension);
					extensionsByWidgetId.put(widgetId, dynamicExtensionsWithWidgetId);
				}
			}
		}		
	}
	
	public IExtension getExtension (String extensionId, String contributorId, String extensionPointId, String extensionPointNamespace)
	{
		// The registry id of a dynamic extension is contributorId + "." + extensionId; for example
		// contributor a.b and extension x give a.b.x.
		return registry.getExtension(extensionPointId, extensionPointNamespace, contributorId + "." + extensionId);
	}
	
	public IExtension getExtension (String extensionId, String contributorId, String extensionPointId)
	{
		return registry.getExtension(extensionPointId, contributorId + "." + extensionId);
	}
	
	/**
	 * Null when the point has no tracked extensions or the key is absent.
	 */
	public DynamicExtension getDynamicExtension (String extensionId, String extensionPointId, String contributorId)
	{
		DynamicExtension dynamicExtension = null;
		Map extensionsInPtMap = (Map) dynamicRegistryMap.get(extensionPointId);
		
		if (extensionsInPtMap != null)
		{
			dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
		}		
		return dynamicExtension;
	}
	
	/**
	 * Searches every point and returns the first match in HashMap order, so when the same
	 * contributor and id appear under several points, which one comes back is not fixed.
	 */
	public DynamicExtension getDynamicExtension (String extensionId, String contributorId)
	{
		DynamicExtension dynamicExtension = null;
		for (Iterator i = dynamicRegistryMap.keySet().iterator(); i.hasNext();)
		{
			String extensionPointId = (String)i.next();
			Map extensionsInPtMap = (Map)dynamicRegistryMap.get(extensionPointId);
			if (extensionsInPtMap != null)
			{
				dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
			}
			if (dynamicExtension != null)
			{
				return dynamicExtension;
			}
		}		
		return dynamicExtension;
	}
	
	synchronized public boolean removeDynamicExtension(String extensionId, String contributorId, String extensionPointNamespace, String extensionPointName)
	{
		// Joins namespace and name, for example org.eclipse.ui and views give
		// org.eclipse.ui.views, then removes and saves.
		return removeDynamicExtension(extensionId, contributorId, extensionPointNamespace + "." + extensionPointName);
	}
	
	/**
	 * Used by the batch removals so they can save once at the end, though a successful registry
	 * removal still saves.
	 */
	synchronized private boolean removeDynamicExtension(DynamicExtension dynamicExtension)
	{
		return removeDynamicExtension(dynamicExtension.getExtensionId(), dynamicExtension.getContributorId(), dynamicExtension.getExtPointId(), false);
	}

	synchronized public boolean removeDynamicExtension(String extensionId, String contributorId, String extensionPointId)
	{
		return removeDynamicExtension(extensionId, contributorId, extensionPointId, true);
	}
	
	/**
	 * The platform extension is removed first. The tracked entry is then dropped whatever the
	 * result; the store is saved if the registry removal succeeded or saveToStore is set.
	 */
	synchronized private boolean removeDynamicExtension(String extensionId, String contributorId, String extensionPointId, boolean saveToStore)
	{
		Object tempUserToken = ((ExtensionRegistry) registry).getTemporaryUserToken();
		
		// The registry extension is removed before the tracked DynamicExtension entry
		IExtension extension = getExtension(extensionId, contributorId, extensionPointId);
		boolean deleteResult = registry.removeExtension(extension, tempUserToken);
		
		// The tracked entry is dropped even when the registry removal failed.
		DynamicExtension dynamicExtension = (DynamicExtension)removeDynamicExtensionFromDefaultMap(extensionPointId, contributorId + BAR + extensionId);
		
		if (dynamicExtension != null)
		{
			removeDynamicExtensionFromTrackingMaps(dynamicExtension);
			if (deleteResult || saveToStore) 
			{
				saveStore();
			}
		}
		
		// Reports the registry removal only, not whether a tracked entry existed.
		return deleteResult;
	}

	synchronized public void removeDynamicExtensionFromTrackingMaps(DynamicExtension dynamicExtension)
	{
		// The URL index is found through the extension's current URL. A caller that clears the URL
		// first must drop the URL entry itself, as removeItemsByUrl does.
		String managerUrl = dynamicExtension.getManagerUrl();
		if (managerUrl != null)
		{
			Map extensionsManagedByUrlMap = (Map)managedRegistryEntriesMap.get(managerUrl);
			
			if (extensionsManagedByUrlMap != null)
			{
				extensionsManagedByUrlMap.remove(dynamicExtension.getContributorId() + BAR + dynamicExtension.getExtensionId());
				if (extensionsManagedByUrlMap.size() == 0)
				{
					managedRegistryEntriesMap.remove(managerUrl);
				}
				else
				{
					managedRegistryEntriesMap.put(managerUrl, extensionsManagedByUrlMap);
				}			
			}		
		}
		
		// Remove it from the list of extensions associated with widgets
		List widgetIdsList = dynamicExtension.getWidgetIds();
		for (Iterator i = widgetIdsList.iterator(); i.hasNext();)
		{
			String widgetId = (String)i.next();
			if (widgetId != null)
			{
				List dynamicExtensionsWithWidgetId = (List)extensionsByWidgetId.get(widgetId);
				if (dynamicExtensionsWithWidgetId != null)
				{
					// List.remove matches by equals, and only the lists of this extension's
					// current widget ids are edited.
					dynamicExtensionsWithWidgetId.remove(dynamicExtension);
					if (dynamicExtensionsWithWidgetId.size() == 0)
					{
						extensionsByWidgetId.remove(widgetId);
					}
					else
					{
						extensionsByWidgetId.put(widgetId, dynamicExtensionsWithWidgetId);
					}
				}
			}
		}
	}

	/**
	 * Returns the removed DynamicExtension, or null when the point or key is unknown; an emptied
	 * point is removed entirely.
	 */
	synchronized private Object removeDynamicExtensionFromDefaultMap(String dynamicExtensionPointId, String contribId)
	{
		Object dynamicExtension = null;
		Map extensionsInPtMap = (Map)dynamicRegistryMap.get(dynamicExtensionPointId);

		if (extensionsInPtMap != null)
		{
			dynamicExtension = extensionsInPtMap.remove(contribId);
			if (extensionsInPtMap.size() == 0)
			{
				dynamicRegistryMap.remove(dynamicExtensionPointId);
			}
			else
			{
				dynamicRegistryMap.put(dynamicExtensionPointId, extensionsInPtMap);
			}
		}
		return dynamicExtension;
	}
	
    /**
     * Rebuilds the whole file from dynamicRegistryMap on every call, so entries that are only in
     * the file and not in the map are lost.
     */
    synchronized private void saveStore ()
	{
    	File defaultStoreFile = new File (defaultStorePath);
		XMLMemento dynamicRegistryDoc = XMLMemento.createWriteRoot (DYNAMIC_EXTENSIONS);
		dynamicRegistryDoc.putString(VERSION, VERSION_NUMBER);
		
        for (Iterator i = dynamicRegistryMap.keySet().iterator(); i.hasNext();)
		{
        	String dynamicExtensionPointId = (String)i.next();
			XMLMemento dynamicExtensionMemento = (XMLMemento)dynamicRegistryDoc.createChild(DYNAMIC_EXTENSION);
			dynamicExtensionMemento.putString(EXTENSION_POINT, dynamicExtensionPointId);
			Map extensionsInPtMap = (Map) dynamicRegistryMap.get(dynamicExtensionPointId);			
			
			if (extensionsInPtMap != null)
			{
				for (Iterator j = extensionsInPtMap.keySet().iterator(); j.hasNext();)
				{
					String contribId = (String)j.next();
					// The contributor id is the text before the first BAR, for example "a.b|x"
					// gives a.b.
					String contributorId = contribId.substring(0, contribId.indexOf(BAR));
					DynamicExtension dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contribId);
					XMLMemento contributionMemento = (XMLMemento)dynamicExtensionMemento.createChild(CONTRIBUTION);
					contributionMemento.putString(CONTRIBUTOR_ID, contributorId);
					// Null or empty URLs are not written, and readStore treats a missing attribute
					// as no URL.
					if (dynamicExtension.getManagerUrl() != null && dynamicExtension.getManagerUrl().length() > 0)
					{
						contributionMemento.putString(MANAGER_URL, dynamicExtension.getManagerUrl());
					}
					
					// Written as a comma list, for example w1 and w2 give "w1,w2", the form
					// readStore splits again.
					if (dynamicExtension.getWidgetIds().size() > 0)
					{
						List widgetIdsList = dynamicExtension.getWidgetIds();
						StringBuffer widgetIds = new StringBuffer();
						for (Iterator k = widgetIdsList.iterator(); k.hasNext();)
						{
							String widgetId = (String)k.next();
							widgetIds.append(widgetId);
							if (k.hasNext())
							{
								widgetIds.append(",");
							}
						}
						contributionMemento.putString(WIDGET_ID, widgetIds.toString());
					}
					
					String xml = dynamicExtension.getXml();
					
					try 
					{
						// If the stored XML fails to parse, the contribution element is written
						// without an extension child, and readStore then skips it on the next
						// load.
						contributionMemento.copyChild(XMLMemento.createReadRoot(new StringReader (xml)));
					} 
					catch (WorkbenchException e) 
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		try 
		{
			// Deletes ("wipes out") the original file first, then replaces it by whatever is contained in the MEMENTO.
			if(defaultStoreFile.exists())
			{
				defaultStoreFile.delete();
			}
			// The file is deleted before writing, so a write failure leaves no store on disk.
			dynamicRegistryDoc.save(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(defaultStoreFile), "UTF-8")));
		} 
		catch (IOException e) 
		{
			// error!!! saving the registry
			e.printStackTrace();
			(new UIJob(Messages.err_saving_registry_job)
			{
				public IStatus runInUIThread(final IProgressMonitor monitor)
				{
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.err_saving_registry_title, Messages.err_saving_registry_msg);
					return Status.OK_STATUS;
				}
			}).schedule();
		}
	}
		
	/**
	 * Loads any store-format file through the default-store path. Launch URL and widget id, when
	 * given, override the stored values, and a runtime tracked load ends with one save.
	 */
	public boolean loadDynamicExtensionsFromFile (String fileStorePath, boolean trackChanges, String launchUrl, String launchWidgetId)
	{
		boolean result = loadStore(fileStorePath, trackChanges, launchUrl, launchWidgetId);
		if (initiated && trackChanges) // this is runtime install save the store now.
		{
			saveStore ();
		}
		return result;
	}

	/**
	 * Applies one point's map: a positive action installs without saving, a negative one removes
	 * through the saving overload. An action of 0 does nothing but reports failure, because status
	 * stays false.
	 */
	private boolean processExtensionPointMap (String extensionPointId, Map xmlExtensionsInPtMap, int action, boolean trackChanges)
	{
		boolean processStatus = true;
		if (xmlExtensionsInPtMap != null)
		{
			for (Iterator j = xmlExtensionsInPtMap.keySet().iterator(); j.hasNext();)
			{
				String contribId = (String)j.next();
				int contribIdIndex = contribId.indexOf(BAR);					
				String contributorId = contribId.substring(0, contribIdIndex);
				String extensionId = contribId.substring(contribIdIndex + 1, contribId.length());
				// For example an extension id "acme.startup.view" counts as a startup item and is
				// processed only while the constructor loads the store.
				boolean isStartupView = ((extensionId.indexOf(".startup.view") != -1) ||
										 (extensionId.indexOf(".startup.action") != -1) ||
										 (extensionId.indexOf(".startup.shelfview") != -1));
				boolean isStartupLaunchItem = ((extensionId.indexOf(".startup.launchItem") != -1) ||
											   (extensionId.indexOf(".startup.shortcut") != -1));
				// Startup items are only processed while the registry is starting up
				if ((isStartupView || isStartupLaunchItem) && initiated)
				{
					continue;
				}
				DynamicExtension dynamicExtension = (DynamicExtension)xmlExtensionsInPtMap.get(contribId); 
				boolean status = false;
				if (action > 0)
				{
					//Install
					status = addDynamicExtensionWithoutSaving (dynamicExtension, trackChanges);
				}
				else if (action < 0)
				{
					//Uninstall
					status = removeDynamicExtension(extensionId, contributorId, extensionPointId);
				}
				// Every entry is processed, but a single failure makes the whole point report
				// false.
				processStatus = processStatus? status : false;
			}
		}
		return processStatus;
	}

	public boolean isDynamic(String extensionId, String contributorId, String extensionPointId)
	{
		Map extensionsInPtMap = (Map) dynamicRegistryMap.get(extensionPointId);
		if (extensionsInPtMap != null)
		{
			DynamicExtension dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
			if (dynamicExtension != null)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Builds a detached dynamicExtension element with the point, a contribution with the
	 * contributor id, and a copy of the stored extension XML. Null when the entry is missing or
	 * its XML does not parse.
	 */
	public XMLMemento getDynamicExtensionXml (String extensionId, String contributorId, String extensionPointId)
	{
		XMLMemento returnDynamicRegistryDoc = null;
		Map extensionsInPtMap = (Map) dynamicRegistryMap.get(extensionPointId);
		
		if (extensionsInPtMap != null)
		{
			DynamicExtension dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
			
			if (dynamicExtension == null)
			{
				String messageArgs[] = {extensionId, contributorId, extensionPointId};
				_logger.log(Level.SEVERE, Messages.err_getting_ext, messageArgs);
				return null;
			}
			
			String xml = dynamicExtension.getXml();
			
			if (xml == null)
			{
				return null;
			}
								
			try 
			{
				XMLMemento xmlContributionMemento = XMLMemento.createReadRoot(new StringReader (xml));
				returnDynamicRegistryDoc = XMLMemento.createWriteRoot(DYNAMIC_EXTENSION);
				returnDynamicRegistryDoc.putString(EXTENSION_POINT, extensionPointId);
				XMLMemento contributionMemento = (XMLMemento)returnDynamicRegistryDoc.createChild(CONTRIBUTION);
				contributionMemento.putString(CONTRIBUTOR_ID, contributorId);
				contributionMemento.copyChild(xmlContributionMemento);
				
			} 
			catch (WorkbenchException e) 
			{
				e.printStackTrace();
			}
		}
		else
		{
			String messageArgs[] = {extensionId, contributorId, extensionPointId};
			_logger.log(Level.SEVERE, Messages.err_getting_ext, messageArgs);
		}
		
		return returnDynamicRegistryDoc;
	}
	
	public static IMemento getExtensionMemento(XMLMemento returnDynamicRegistryDoc)
	{
		// Reaches the copied extension element inside the shape built by getDynamicExtensionXml or
		// createDynamicRegistryXmlForExtensionXml; other shapes give a null child.
		return returnDynamicRegistryDoc.getChild(CONTRIBUTION).getChild(EXTENSION);
	}
	
	/**
	 * Adds a property change listener on this registry.  When some property
	 * of the connection changes this listener is notified.  If the same 
	 * listener is added more than once, then it will be notified more than 
	 * once for each property change.
	 * 
	 * @param listener property change listener
	 */
	public void addPropertyChangeListener(IPropertyChangeListener listener)
	{
		propertyChangeListeners.add(listener);
	}

	/**
	 * Removes a property change listener.  Has no effect if the listener
	 * was not in the list.
	 * 
	 * @param listener property change listener
	 */
	public void removePropertyChangeListener(IPropertyChangeListener listener)
	{
		propertyChangeListeners.remove(listener);
	}

	/**
	 * Notifies property change listeners of a property change.
	 * 
	 * @param property The name of the property that has changed.
	 */
	public void firePropertyChange(String property)
	{
		// The event carries only the property name, with null old and new values.
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, null, null);
		
		// Notifies a snapshot of the listeners, so a listener may remove itself during
		// notification.
		Object [] listeners = propertyChangeListeners.getListeners();
		for (int i = 0; i < listeners.length; i++)
		{
			((IPropertyChangeListener)listeners[i]).propertyChange(event);
		}
	}

	/**
	 * Drops the manager URLs given. Extensions in several widgets keep their install and lose only
	 * the URL, while sole-widget extensions are removed. Returns only the fully removed ones, or
	 * an empty array when nothing matched.
	 */
	public DynamicExtension [] removeItemsByUrl(String [] urlManaged)
	{
		boolean needToSaveTheRegistry = false; 
		ArrayList removedDE = new ArrayList();
		for (int i = 0; i < urlManaged.length; i++)
		{
			Map managedEntries = (Map)managedRegistryEntriesMap.get(urlManaged [i]);
			
			if (managedEntries != null)
			{
				for (Object obj: managedEntries.keySet())
				{
					// The URL is cleared before removal so the tracking-map cleanup skips the URL
					// index. That way managedEntries is not edited while its key set is iterated,
					// and the URL entry is dropped after the loop.
					DynamicExtension dynamicExtension = (DynamicExtension)managedEntries.get(obj);
					if (dynamicExtension.getWidgetIds().size() > 1)
					{
						// This dynamic extension is used in more than one widget, only remove the url not the install itself.
						dynamicExtension.setManagerUrl(null);
						// The URL string itself is removed as a widget id, along with any widget
						// list stored under that string.
						dynamicExtension.removeWidgetId(urlManaged [i]);
						extensionsByWidgetId.remove(urlManaged [i]);
						needToSaveTheRegistry = true;
					}
					else
					{
						// This is the only widget using the install lets remove everything.
						dynamicExtension.setManagerUrl(null);
						removeDynamicExtension(dynamicExtension);
						removedDE.add(dynamicExtension);
						needToSaveTheRegistry = true;
					}
					
				}
				
				managedRegistryEntriesMap.remove(urlManaged [i]);
			}
		}
		
		if (needToSaveTheRegistry)
		{
			saveStore ();
			return (DynamicExtension [])removedDE.toArray(new DynamicExtension[0]);
		}
		
		return new DynamicExtension[0];
	}

	/**
	 * Detaches the given widgets. An extension shared with other widgets only loses this widget
	 * id, while one used by this widget alone is removed from the registry and the maps. Returns
	 * the removed extensions, or an empty array when nothing matched.
	 */
	public DynamicExtension [] removeItemsByWidgetId(String [] widgetIds)
	{
		boolean needToSaveTheRegistry = false; 
		ArrayList removedDE = new ArrayList();
		for (int i = 0; i < widgetIds.length; i++)
		{
			List dynamicExtensions = (List)extensionsByWidgetId.get(widgetIds [i]);
			
			if (dynamicExtensions != null)
			{
				for (Iterator j = dynamicExtensions.iterator(); j.hasNext();)
				{
					DynamicExtension dynamicExtension = (DynamicExtension)j.next();
					if (dynamicExtension.getWidgetIds().size() > 1)
					{
						// This dynamic extension is used in more than one widget, only remove the widget id not the install itself.
						dynamicExtension.removeWidgetId(widgetIds [i]);
						needToSaveTheRegistry = true;
					}
					else
					{
						// This is the only widget using the install lets remove everything.
						dynamicExtension.removeWidgetId(widgetIds [i]);
						// The widget id was removed first, so the tracking cleanup leaves the list
						// being iterated untouched; the whole widget entry is dropped after the
						// loop.
						removeDynamicExtension(dynamicExtension);
						removedDE.add(dynamicExtension);
						needToSaveTheRegistry = true;
					}
					
				}
				
				extensionsByWidgetId.remove(widgetIds [i]);
			}
		}
		
		if (needToSaveTheRegistry)
		{
			saveStore ();
			return (DynamicExtension [])removedDE.toArray(new DynamicExtension[0]);
		}

		return new DynamicExtension[0];
	}
	
	/**
	 * Clears the manager url of the extensions managed by the given urls.
	 * 
	 */
	public void removeManagedUrlTags (String [] removedCustomSets)
	{
		boolean needToSaveTheRegistry = false;
		for (int i = 0; i < removedCustomSets.length; i++)
		{
			Map managedEntries = (Map)managedRegistryEntriesMap.get(removedCustomSets [i]);
			
			if (managedEntries != null)
			{
				for (Object obj: managedEntries.keySet())
				{
					DynamicExtension dynamicExtension = (DynamicExtension)managedEntries.get(obj);
					{
						// This dynamic extension is managed by the removed custom set.
						dynamicExtension.setManagerUrl(null);
						needToSaveTheRegistry = true;
					}
					
				}
				
				managedRegistryEntriesMap.remove(removedCustomSets [i]);
			}
		}
		
		if (needToSaveTheRegistry)
		{
			saveStore ();
		}
	}

	/**
	 * Clears the manager url of every managed extension and saves the store.
	 * 
	 */
	public void removeAllManagedUrlTags ()
	{
		Iterator i = managedRegistryEntriesMap.keySet().iterator();
		List urls = new ArrayList();
		while (i.hasNext())
		{
			String url = (String)i.next();
			urls.add(url); // just an implementarion detail solution to avoid: ConcurrentModificationException  
			Map managedEntries = (Map)managedRegistryEntriesMap.get(url);			
			for (Object obj: managedEntries.keySet())
			{
				DynamicExtension dynamicExtension = (DynamicExtension)managedEntries.get(obj);
				// Extensions stay installed; the save below writes them without managerUrl
				// attributes.
				dynamicExtension.setManagerUrl(null);				
			}
		}
		
		for (Iterator j = urls.iterator(); j.hasNext();)
		{
			String url = (String)j.next();
			managedRegistryEntriesMap.remove(url);
		}
		saveStore();
	}

	/**
	 * True when the point is unknown or the extension is unmanaged, false when the point is known
	 * but the entry is missing. For a managed extension, EDIT and REMOVE are refused when the
	 * URL's scope is catalog.push or user.catalog, and any other action is allowed.
	 */
	public boolean userControlAllowed (String extensionId, String extensionPointId, String contributorId, String action)
	{
		Map extensionsInPtMap = (Map) dynamicRegistryMap.get(extensionPointId);
		if (extensionsInPtMap != null)
		{
			DynamicExtension dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
			
			if (dynamicExtension == null)
			{
				String messageArgs[] = {extensionId, contributorId, extensionPointId};
				_logger.log(Level.SEVERE, Messages.err_getting_ext, messageArgs);
				return false;
			}
			String url = dynamicExtension.getManagerUrl();
			if (url == null)
			{
				// Unmanaged extensions can always be controlled by the user
				return true;
			}
			
			// For example a toolbox preference key "set1|catalog.push" whose value contains the
			// URL makes EDIT and REMOVE return false.
			String scope = getScope(url);
			if (action.equals(EDIT))
			{
				if (scope != null && (scope.equals(CATALOG_PUSH_SCOPE) || scope.equals(USER_CATALOG_SCOPE)))
				{
					return false;
				}
			}
			else if (action.equals(REMOVE))
			{
				if (scope != null && (scope.equals(CATALOG_PUSH_SCOPE) || scope.equals(USER_CATALOG_SCOPE)))
				{
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Null when the point is unknown, the entry is missing (logged), or the extension has no
	 * manager URL.
	 */
	public String getManagerUrl (String extensionId, String extensionPointId, String contributorId)
	{
		Map extensionsInPtMap = (Map) dynamicRegistryMap.get(extensionPointId);
		if (extensionsInPtMap != null)
		{
			DynamicExtension dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
			
			if (dynamicExtension == null)
			{
				String messageArgs[] = {extensionId, contributorId, extensionPointId};
				_logger.log(Level.SEVERE, Messages.err_getting_ext, messageArgs);
				return null;
			}
			
			return dynamicExtension.getManagerUrl();
		}
		return null;
	}

	/**
	 * Scans the toolbox instance preferences and takes the first key, in the order returned, whose
	 * value contains the URL as a substring. Null when none matches or the store fails.
	 */
	private static String getScope(String url)
	{
		IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(TOOLBOX_PLUGIN_ID);
	
		try
		{
			String [] keys = preferences.keys(); 
	
			for (int i = 0; i < keys.length; i++)
			{
				String key = keys[i];
				String value = preferences.get(key, "");
				if (value.contains(url))
				{
					// Returns the text after the first BAR, for example "set1|user.catalog" gives
					// user.catalog; a key without BAR comes back whole, because indexOf gives -1.
					return key.substring(key.indexOf(BAR) + 1, key.length());
				}
			}
		}
		catch (BackingStoreException e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/* 
	 * Sets the list of extension ids that must not be installed. 
	 * Extensions whose id is in this list are rejected when added.
	 */
	public void restrictPopupsForDataIds (ArrayList restrictedIDS)
	{
		// The caller's list itself is kept, so later changes to it, or
		// clearRestrictPopupsForDataIdsList, act on the caller's object.
		restrictedDataInstallIds = restrictedIDS;
	}
	
	/* 
	 * Call this method if you want clear the restricted list for all extensions  
	 */
	public void clearRestrictPopupsForDataIdsList ( )
	{
		// Empties the list last passed to restrictPopupsForDataIds, which is the caller's own
		// list.
		restrictedDataInstallIds.clear();
	}
	
	/**
	 * Converts an extension to a Dynamic Registry XML Memento
	 */
	public XMLMemento createDynamicRegistryXmlForExtensionXml(
			String extensionXml,
			String extensionPointId,
			String contributorId)
	{
        try
        {
        	// Same shape as getDynamicExtensionXml, but built from XML the caller supplies; null
        	// when that XML does not parse.
        	XMLMemento xmlContributionMemento = XMLMemento.createReadRoot(new StringReader (extensionXml));
			XMLMemento returnDynamicRegistryDoc = XMLMemento.createWriteRoot(DYNAMIC_EXTENSION);
			returnDynamicRegistryDoc.putString(EXTENSION_POINT, extensionPointId);
			XMLMemento contributionMemento = (XMLMemento)returnDynamicRegistryDoc.createChild(CONTRIBUTION);
			contributionMemento.putString(CONTRIBUTOR_ID, contributorId);
			contributionMemento.copyChild(xmlContributionMemento);
			
			return returnDynamicRegistryDoc;
		}
		catch (WorkbenchException e)
		{
			e.printStackTrace();
		}
	
		return null;
	}

	/**
	 * The argument lists the points that are allowed; every tracked extension under any other
	 * point is removed from the registry and the maps. Targets are gathered before removal because
	 * removal edits dynamicRegistryMap. Each successful registry removal rewrites the store.
	 */
	public List removeRestrcitedItemsByExtPt(ArrayList intallExtPtsConstrains)
	{
		List itemsRemoved = new ArrayList();
		
		for (Iterator i = dynamicRegistryMap.keySet().iterator();i.hasNext();)
		{
			String extPt = (String)i.next();
			if (!intallExtPtsConstrains.contains(extPt))
			{
				Map ext = (Map)dynamicRegistryMap.get(extPt);
				for (Iterator j = ext.values().iterator(); j.hasNext();)
				{
					DynamicExtension dExt = (DynamicExtension)j.next();
					itemsRemoved.add(dExt);
				}
			}
		}
		
		for (int i = 0; i < itemsRemoved.size(); i++)
		{
			DynamicExtension dext = (DynamicExtension)itemsRemoved.get(i);
			removeDynamicExtension(dext);
		}
		return itemsRemoved;
	}
	
	/**
	 * The opposite selection: the argument lists the points to purge. For each purged managed
	 * extension, an empty value is stored under its URL in the managed toolbox preference node.
	 */
	private List removeRestrcitedExtPts(ArrayList intallExtPtsConstrains)
	{
		List itemsRemoved = new ArrayList();
		
		for (Iterator i = dynamicRegistryMap.keySet().iterator();i.hasNext();)
		{
			String extPt = (String)i.next();
			if (intallExtPtsConstrains.contains(extPt))
			{
				Map ext = (Map)dynamicRegistryMap.get(extPt);
				for (Iterator j = ext.values().iterator(); j.hasNext();)
				{
					DynamicExtension dExt = (DynamicExtension)j.next();
					itemsRemoved.add(dExt);
				}
			}
		}
		
		for (int i = 0; i < itemsRemoved.size(); i++)
		{
			DynamicExtension dext = (DynamicExtension)itemsRemoved.get(i);
			removeDynamicExtension(dext);
			String managedUrl = dext.getManagerUrl();
			if (managedUrl != null && managedUrl.length() > 0)
			{
				ManagedSettingsScope trustedPrefs = new ManagedSettingsScope();
				IEclipsePreferences node = trustedPrefs.getNode(TOOLBOX_PLUGIN_ID);
				node.put(managedUrl, "");
			}
		}
		return itemsRemoved;
	}

	/**
	 * Number of widget ids on the tracked extension, or 0 when the point or entry is unknown.
	 */
	public int getWidgetCount (String extensionId, String extensionPointId, String contributorId, String extensionName)
	{
		Map extensionsInPtMap = (Map) dynamicRegistryMap.get(extensionPointId);
		if (extensionsInPtMap != null)
		{
			DynamicExtension dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
			if (dynamicExtension != null)
			{
				return dynamicExtension.getWidgetIds().size();
			}
		}
		
		return 0;
	}
	
	/**
	 * Asks the user only when the extension is tied to at least one widget; otherwise it allows
	 * the action without a dialog.
	 */
	public boolean askToControlExtension (String extensionId, String extensionPointId, String contributorId, String action)
	{
		Map extensionsInPtMap = (Map) dynamicRegistryMap.get(extensionPointId);
		if (extensionsInPtMap != null)
		{
			DynamicExtension dynamicExtension = (DynamicExtension)extensionsInPtMap.get(contributorId + BAR + extensionId);
			
			if (dynamicExtension != null)
			{
				if (dynamicExtension.getWidgetIds().size() > 0)
				{
					return askToControlExtensions(action);
				}
			}
		}

		return true;
	}
	/**
	 * Opens a Yes/No question with Yes as the default and must run on the UI thread, as SWT
	 * dialogs require. An action other than EDIT or REMOVE leaves the message null.
	 */
	public boolean askToControlExtensions (String action)	
	{
		String msg = null;
		
		if (action.equals(EDIT))
		{
			msg = Messages.extension_edit_warning;
		}
		else if (action.equals(REMOVE))
		{
			msg = Messages.extension_remove_warning;
		}
		
		String [] buttonLabels = {IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL};
		
		MessageDialog dialog = new MessageDialog(Display.getDefault().getActiveShell(), Messages.confirm_edit_remove_title, null, msg, MessageDialog.QUESTION, buttonLabels, 0);
		int result = dialog.open();
		
		// open returns the index of the pressed button, so 1 is No and -1 means the dialog was
		// closed without a choice.
		if (result == 1 || result == -1) // NO or ESC key
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Writes each extension tied to the widget into the memento through DynamicExtension.save with
	 * false and returns them; the result is empty for a null or unknown widget id.
	 */
	public synchronized DynamicExtension[] saveItemsWithWidgetId(String widgetId, XMLMemento memento)
	{
		ArrayList dynamicExtensions = new ArrayList();
		if (widgetId != null)
		{
			List savedDynamicExtension = (List)extensionsByWidgetId.get(widgetId);
			if (savedDynamicExtension != null)
			{
				for (Iterator j = savedDynamicExtension.iterator(); j.hasNext();)
				{
					DynamicExtension de = (DynamicExtension)j.next();
					de.save(memento, false);
					dynamicExtensions.add(de);
				}
			}
		}
		
		return (DynamicExtension[])dynamicExtensions.toArray(new DynamicExtension[0]);
	}

	/**
	 * Without the restriction flag every point is allowed. With it, a point must equal one trimmed
	 * entry of the list; for example "a, org.eclipse.ui.views" allows org.eclipse.ui.views.
	 */
	private boolean isInstallEnabledForExtensionPoint(String extensionPointId)
	{
		IEclipsePreferences node = getAdminPreferences();
		if (node.getBoolean(RESTRICT_EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY, DEFAULT_RESTRICT_EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY))
		{
			String [] extPts = getCatalogExtensionPointsAllowedForInstall(node).split(",");
			for (int i = 0; i < extPts.length; i++)
			{
				if (extPts[i].trim().equals(extensionPointId))
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}
	
	private IEclipsePreferences getAdminPreferences()
	{
		// A new scope object is made on each call, so preference changes are seen on the next
		// read.
		ManagedSettingsScope trustedPrefs = new ManagedSettingsScope();
		return trustedPrefs.getNode(TOOLBOX_PREFERENCE_NODE_KEY);
	}
	
	private String getCatalogExtensionPointsAllowedForInstall(IEclipsePreferences node)
	{
		String extensionPointsAllowed = node.get(EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY, DEFAULT_EXTENSION_POINTS_SUPPROTED_FOR_INSTALL_KEY);
		// A stored "." stands for an empty list, so with the restriction on no point is allowed.
		if (extensionPointsAllowed.equals("."))
		{
			extensionPointsAllowed = "";
		}
		return extensionPointsAllowed;
	}
		
}
