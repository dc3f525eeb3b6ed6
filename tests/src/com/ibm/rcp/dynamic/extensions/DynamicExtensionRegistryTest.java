package com.ibm.rcp.dynamic.extensions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;

import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IMemento;
import org.eclipse.ui.XMLMemento;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import com.ibm.rcp.managedsettings.ManagedSettingsScope;

/**
 * Runs in the Eclipse workbench, through the registry the plug-in starts. The start test runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DynamicExtensionRegistryTest {
	private static final String VIEWS = "org.eclipse.ui.views"; //$NON-NLS-1$
	private static final String COMMANDS = "org.eclipse.ui.commands"; //$NON-NLS-1$
	/**
	 * The contributor has to be an installed bundle (an uninstalled one is refused, see
	 * logRecordsAreLocalized). Since it shares the views point's name, unique ids read
	 * org.eclipse.ui.views.<id>.
	 */
	private static final String CONTRIBUTOR = "org.eclipse.ui.views"; //$NON-NLS-1$
	private static final String ADMIN = "com.ibm.rcp.toolbox.admin"; //$NON-NLS-1$

	/**
	 * The values go in unescaped, so callers pass plain text. The view's own id is the extension
	 * id plus ".view".
	 */
	private static String viewXml(String id, String name, String viewClass) {
		return "<extension id=\"" + id + "\" point=\"org.eclipse.ui.views\"><view class=\"" + viewClass //$NON-NLS-1$ //$NON-NLS-2$
				+ "\" icon=\"icons/google.gif\" id=\"" + id + ".view\" name=\"" + name + "\"/></extension>"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * ContentOutline is a class the views bundle provides. A null url makes the extension
	 * unmanaged.
	 */
	private static DynamicExtension view(String id, String name, String url, String[] widgetIds) {
		DynamicExtension ext = new DynamicExtension(CONTRIBUTOR, id,
				viewXml(id, name, "org.eclipse.ui.views.contentoutline.ContentOutline"), VIEWS); //$NON-NLS-1$
		ext.setManagerUrl(url);
		for (int i = 0; i < widgetIds.length; i++)
			ext.addWidgetId(widgetIds[i]);
		return ext;
	}

	private static DynamicExtension command(String id, String url) {
		DynamicExtension ext = new DynamicExtension(CONTRIBUTOR, id, "<extension id=\"" + id //$NON-NLS-1$
				+ "\" point=\"org.eclipse.ui.commands\"><command id=\"" + id + ".command\" name=\"" + id + "\"/></extension>", COMMANDS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ext.setManagerUrl(url);
		return ext;
	}

	/**
	 * Looks up the platform registry by contributor.id and gives null when nothing is installed.
	 */
	private static IExtension installed(String point, String id) {
		return Platform.getExtensionRegistry().getExtension(point, CONTRIBUTOR + "." + id); //$NON-NLS-1$
	}

	/**
	 * The file the registry saves to. Tests read it as raw text.
	 */
	private static File storeFile() {
		return Platform.getStateLocation(Platform.getBundle(Activator.PLUGIN_ID)).append("dynamicRegistry.xml").toFile(); //$NON-NLS-1$
	}

	private static String store() throws Exception {
		return new String(Files.readAllBytes(storeFile().toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The closing quote stops "removedView" from also matching "removedView2".
	 */
	private static boolean stored(String id) throws Exception {
		return store().contains("<extension id=\"" + id + "\""); //$NON-NLS-1$
	}

	/** A store file holding one contribution for each extension given as {point, contributor, attributes, xml}. */
	private static String storeFileWith(String[][] entries) throws Exception {
		// entries[i][2] goes into the contribution tag verbatim, so it must be empty or
		// well-formed attributes.
		StringBuffer xml = new StringBuffer("<dynamicExtensions version=\"1.1\">"); //$NON-NLS-1$
		for (int i = 0; i < entries.length; i++)
			xml.append("<dynamicExtension extensionPoint=\"" + entries[i][0] + "\"><contribution contributorId=\"" + entries[i][1] //$NON-NLS-1$ //$NON-NLS-2$
					+ "\" " + entries[i][2] + ">" + entries[i][3] + "</contribution></dynamicExtension>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		File file = File.createTempFile("store", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
		Files.write(file.toPath(), (xml + "</dynamicExtensions>").getBytes(StandardCharsets.UTF_8)); //$NON-NLS-1$
		return file.getPath();
	}

	/**
	 * The instance and its store file carry over from test to test. Only the start test is
	 * ordered, so each test uses ids of its own.
	 */
	private static DynamicExtensionRegistry registry() {
		return DynamicExtensionRegistry.getInstance();
	}

	/**
	 * Depth first, so a composite comes before its children.
	 */
	private static void collectControls(Composite parent, List controls) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			controls.add(children[i]);
			if (children[i] instanceof Composite)
				collectControls((Composite) children[i], controls);
		}
	}

	/**
	 * Answers the next dialog titled title by pressing the button labelled button, or by closing it
	 * when button is null. Returns the dialog's label texts (empty when no such dialog came).
	 */
	private static List answerDialog(final String title, final String button, Runnable action) throws InterruptedException {
		// Has to run on the UI thread, because getCurrent has no display anywhere else.
		final Display display = Display.getCurrent();
		final List texts = new ArrayList();
		// One 20-second limit bounds both the polling and the wait below.
		final long deadline = System.currentTimeMillis() + 20000;
		// The action may open a modal dialog and block. Timers still run inside that dialog's
		// event loop, so the polling is done from here.
		display.timerExec(100, new Runnable() {
			public void run() {
				Shell[] shells = display.getShells();
				for (int i = 0; i < shells.length; i++) {
					// Only a visible shell whose title matches exactly is answered.
					if (shells[i].isVisible() && title.equals(shells[i].getText())) {
						List controls = new ArrayList();
						collectControls(shells[i], controls);
						Button pressed = null;
						for (int j = 0; j < controls.size(); j++) {
							// Labels are gathered before answering. A non-empty list is also what
							// ends the wait below.
							if (controls.get(j) instanceof Label)
								texts.add(((Label) controls.get(j)).getText());
							else if (controls.get(j) instanceof Button && ((Button) controls.get(j)).getText().equals(button))
								pressed = (Button) controls.get(j);
						}
						// With a null label no button matches, because equals(null) is false, so
						// the shell is closed instead.
						if (pressed != null)
							pressed.notifyListeners(SWT.Selection, new Event());
						else
							shells[i].close();
						// An answered dialog ends the polling.
						return;
					}
				}
				// Polls again every 100 ms until the deadline.
				if (System.currentTimeMillis() < deadline)
					display.timerExec(100, this);
			}
		});
		// Runs synchronously. An answered modal dialog returns inside this call.
		action.run();
		// With no dialog, or one without labels, this spins the full 20 seconds and returns an
		// empty list.
		while (texts.isEmpty() && System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
		return texts;
	}

	/**
	 * Dispatches events instead of sleeping outright, so UI-thread work of the registry goes on
	 * during the wait.
	 */
	private static void waitFor(long millis) throws InterruptedException {
		Display display = Display.getCurrent();
		long deadline = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < deadline) {
			if (!display.readAndDispatch())
				Thread.sleep(20);
		}
	}

	/** The store placed in the workspace before the start (tests/store) is installed by Startup. */
	@Test
	@Order(1)
	public void startInstallsTheStoreAndDropsWhatDidNotInstall() throws Exception {
		// Startup installs asynchronously, so this allows up to a minute for storedView to be
		// installed and missingView to be dropped.
		long deadline = System.currentTimeMillis() + 60000;
		while ((installed(VIEWS, "storedView") == null || stored("missingView")) && System.currentTimeMillis() < deadline) //$NON-NLS-1$ //$NON-NLS-2$
			waitFor(200);
		// A null family matches every job. Joining initJob lets its remaining work finish before
		// the checks.
		Job[] jobs = Job.getJobManager().find(null);
		for (int i = 0; i < jobs.length; i++)
			if ("initJob".equals(jobs[i].getName())) //$NON-NLS-1$
				jobs[i].join();
		assertNotNull(installed(VIEWS, "storedView")); //$NON-NLS-1$
		assertTrue(stored("storedView")); //$NON-NLS-1$
		assertFalse(stored("missingView")); //$NON-NLS-1$
		assertTrue(registry().isDynamic("storedView", CONTRIBUTOR, VIEWS)); //$NON-NLS-1$
		assertEquals(2, registry().getWidgetCount("storedView", VIEWS, CONTRIBUTOR, null)); //$NON-NLS-1$
	}

	/** Install and store; re-adding merges widget ids; old toolbox action class names are mapped. */
	@Test
	public void addInstallsStoresAndMergesWidgetIds() throws Exception {
		DynamicExtension ext = new DynamicExtension(CONTRIBUTOR, "runtimeView", //$NON-NLS-1$
				viewXml("runtimeView", "Runtime", "com.ibm.rcp.toolbox.GenericWebAction"), VIEWS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		ext.addWidgetId("w1"); //$NON-NLS-1$
		assertTrue(registry().addDynamicExtension(ext, true));
		IExtension extension = installed(VIEWS, "runtimeView"); //$NON-NLS-1$
		// The installed class attribute is the mapped name, not the one given.
		assertEquals("com.ibm.rcp.toolbox.internal.action.GenericWebAction", extension.getConfigurationElements()[0].getAttribute("class")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(stored("runtimeView")); //$NON-NLS-1$

		// Same id and xml, with another widget id. The ids are merged in order and stored as one
		// comma-separated attribute.
		DynamicExtension again = new DynamicExtension(CONTRIBUTOR, "runtimeView", ext.getXml(), VIEWS); //$NON-NLS-1$
		again.addWidgetId("w2"); //$NON-NLS-1$
		assertTrue(registry().addDynamicExtension(again, true));
		assertEquals(2, registry().getWidgetCount("runtimeView", VIEWS, CONTRIBUTOR, null)); //$NON-NLS-1$
		assertTrue(store().contains("widgetId=\"w1,w2\"")); //$NON-NLS-1$
		assertNotNull(installed(VIEWS, "runtimeView")); //$NON-NLS-1$
	}

	/** The manager-URL rules of a replacement. */
	@Test
	public void replacementFollowsTheManagerUrlRules() throws Exception {
		String url = "http://localhost/one"; //$NON-NLS-1$
		// A managed install refuses a replacement without a URL, or with another URL. The first
		// one stays as it was.
		assertTrue(registry().addDynamicExtension(view("managedView", "First", url, new String[] {"w1"}), true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertFalse(registry().addDynamicExtension(view("managedView", "Unmanaged", null, new String[0]), true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertFalse(registry().addDynamicExtension(view("managedView", "Other", "http://localhost/two", new String[0]), true)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("First", installed(VIEWS, "managedView").getConfigurationElements()[0].getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$

		// A replacement with the same URL is accepted. The old widget ids are kept although the
		// new one has none.
		assertTrue(registry().addDynamicExtension(view("managedView", "Second", url, new String[0]), true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("Second", installed(VIEWS, "managedView").getConfigurationElements()[0].getAttribute("name")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals(Arrays.asList(new String[] {"w1"}), registry().getDynamicExtension("managedView", VIEWS, CONTRIBUTOR).getWidgetIds()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(store().contains("name=\"Second\"")); //$NON-NLS-1$

		// A managed install replaces an unmanaged one, so its removal leaves nothing installed.
		assertTrue(registry().addDynamicExtension(view("upgradedView", "Plain", null, new String[0]), true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(registry().addDynamicExtension(view("upgradedView", "Managed", url, new String[0]), true)); //$NON-NLS-1$ //$NON-NLS-2$
		registry().removeDynamicExtension("upgradedView", CONTRIBUTOR, VIEWS); //$NON-NLS-1$
		assertNull(installed(VIEWS, "upgradedView")); //$NON-NLS-1$
	}

	/** Both forms of the removal take the extension out of the platform registry and the store. */
	@Test
	public void removeUninstallsAndUnstores() throws Exception {
		registry().addDynamicExtension(view("removedView", "Removed", null, new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$
		registry().addDynamicExtension(view("removedView2", "Removed", null, new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(registry().removeDynamicExtension("removedView", CONTRIBUTOR, VIEWS)); //$NON-NLS-1$
		// The four-argument form splits the point into its namespace and its simple id.
		assertTrue(registry().removeDynamicExtension("removedView2", CONTRIBUTOR, "org.eclipse.ui", "views")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertNull(installed(VIEWS, "removedView")); //$NON-NLS-1$
		assertNull(installed(VIEWS, "removedView2")); //$NON-NLS-1$
		assertFalse(stored("removedView")); //$NON-NLS-1$
		assertFalse(stored("removedView2")); //$NON-NLS-1$
		assertFalse(registry().isDynamic("removedView", CONTRIBUTOR, VIEWS)); //$NON-NLS-1$
	}

	/** Defer after start stores without installing; removing it drops it from the store too. */
	@Test
	public void deferredExtensionIsStoredAndItsRemovalToo() throws Exception {
		DynamicExtension ext = view("deferredView", "Deferred", null, new String[0]); //$NON-NLS-1$ //$NON-NLS-2$
		// A deferred extension added after the start is only stored. The removal reports false,
		// since nothing was installed, but still drops the stored entry.
		ext.setDefer(true);
		registry().addDynamicExtension(ext, true);
		assertNull(installed(VIEWS, "deferredView")); //$NON-NLS-1$
		assertTrue(stored("deferredView")); //$NON-NLS-1$
		assertFalse(registry().removeDynamicExtension("deferredView", CONTRIBUTOR, VIEWS)); //$NON-NLS-1$
		assertFalse(registry().isDynamic("deferredView", CONTRIBUTOR, VIEWS)); //$NON-NLS-1$
		assertFalse(stored("deferredView")); //$NON-NLS-1$
	}

	/** The launch URL and widget id replace the file's; startup ids are skipped after the start. */
	@Test
	public void loadFromFile() throws Exception {
		// The file's managerUrl and widgetId are replaced by the launch arguments given below.
		String path = storeFileWith(new String[][] {
				{VIEWS, CONTRIBUTOR, "managerUrl=\"http://localhost/file\" widgetId=\"fw\"", viewXml("fileView", "File", "x")}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
				{VIEWS, CONTRIBUTOR, "", viewXml("file.startup.view", "Startup", "x")}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertTrue(registry().loadDynamicExtensionsFromFile(path, true, "http://localhost/launch", "launchWidget")); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(installed(VIEWS, "fileView")); //$NON-NLS-1$
		assertNull(installed(VIEWS, "file.startup.view")); //$NON-NLS-1$
		assertEquals("http://localhost/launch", registry().getManagerUrl("fileView", VIEWS, CONTRIBUTOR)); //$NON-NLS-1$ //$NON-NLS-2$
		// The two-argument look-up takes no extension point.
		assertEquals(Arrays.asList(new String[] {"launchWidget"}), registry().getDynamicExtension("fileView", CONTRIBUTOR).getWidgetIds()); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(store().contains("managerUrl=\"http://localhost/launch\"")); //$NON-NLS-1$
	}

	/** The look-ups. */
	@Test
	public void lookUps() throws Exception {
		registry().addDynamicExtension(view("lookedUp", "Looked up", "http://localhost/look", new String[] {"a", "b"}), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		assertEquals("lookedUp", registry().getDynamicExtension("lookedUp", VIEWS, CONTRIBUTOR).getExtensionId()); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("lookedUp", registry().getDynamicExtension("lookedUp", CONTRIBUTOR).getExtensionId()); //$NON-NLS-1$ //$NON-NLS-2$
		// The same id under another point gives null.
		assertNull(registry().getDynamicExtension("lookedUp", COMMANDS, CONTRIBUTOR)); //$NON-NLS-1$
		assertTrue(registry().isDynamic("lookedUp", CONTRIBUTOR, VIEWS)); //$NON-NLS-1$
		assertEquals("org.eclipse.ui.views.lookedUp", registry().getExtension("lookedUp", CONTRIBUTOR, VIEWS).getUniqueIdentifier()); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(registry().getExtension("lookedUp", CONTRIBUTOR, "org.eclipse.ui", "views")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		assertEquals("http://localhost/look", registry().getManagerUrl("lookedUp", VIEWS, CONTRIBUTOR)); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals(2, registry().getWidgetCount("lookedUp", VIEWS, CONTRIBUTOR, null)); //$NON-NLS-1$
	}

	/** The XML views of an extension, with and without the details. */
	@Test
	public void xmlOut() throws Exception {
		DynamicExtension ext = view("xmlView", "Xml", "http://localhost/xml", new String[] {"xa", "xb"}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		registry().addDynamicExtension(ext, true);
		XMLMemento doc = registry().getDynamicExtensionXml("xmlView", CONTRIBUTOR, VIEWS); //$NON-NLS-1$
		assertEquals(VIEWS, doc.getString("extensionPoint")); //$NON-NLS-1$
		assertEquals("xmlView", DynamicExtensionRegistry.getExtensionMemento(doc).getString("id")); //$NON-NLS-1$ //$NON-NLS-2$
		XMLMemento created = registry().createDynamicRegistryXmlForExtensionXml(ext.getXml(), VIEWS, CONTRIBUTOR);
		assertEquals(CONTRIBUTOR, created.getChild("contribution").getString("contributorId")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("xmlView", DynamicExtensionRegistry.getExtensionMemento(created).getString("id")); //$NON-NLS-1$ //$NON-NLS-2$

		XMLMemento saved = XMLMemento.createWriteRoot("dynamicExtensions"); //$NON-NLS-1$
		// One entry per extension using the widget id. Saving this way leaves the managerUrl out,
		// unlike save(..., true) below.
		assertEquals(1, registry().saveItemsWithWidgetId("xa", saved).length); //$NON-NLS-1$
		IMemento contribution = saved.getChild("dynamicExtension").getChild("contribution"); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(contribution.getString("managerUrl")); //$NON-NLS-1$
		assertEquals("xmlView", contribution.getChild("extension").getString("id")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		XMLMemento detailed = XMLMemento.createWriteRoot("dynamicExtensions"); //$NON-NLS-1$
		ext.save(detailed, true);
		contribution = detailed.getChild("dynamicExtension").getChild("contribution"); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("http://localhost/xml", contribution.getString("managerUrl")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("xa,xb", contribution.getString("widgetId")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** An extension shared by two owners keeps its install; one used by one owner goes. */
	@Test
	public void removeByOwner() throws Exception {
		String url = "http://localhost/owner"; //$NON-NLS-1$
		// The URL is also one of its widget ids, next to "other". Removing by that URL keeps the
		// install, clears the manager URL and leaves one widget id.
		registry().addDynamicExtension(view("sharedByUrl", "S", url, new String[] {url, "other"}), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Its only widget id is not the URL, so removing by the URL takes it out.
		registry().addDynamicExtension(view("soleByUrl", "S", url, new String[] {"one"}), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		DynamicExtension[] removed = registry().removeItemsByUrl(new String[] {url});
		assertEquals(1, removed.length);
		assertEquals("soleByUrl", removed[0].getExtensionId()); //$NON-NLS-1$
		assertNull(installed(VIEWS, "soleByUrl")); //$NON-NLS-1$
		assertFalse(stored("soleByUrl")); //$NON-NLS-1$
		assertNotNull(installed(VIEWS, "sharedByUrl")); //$NON-NLS-1$
		assertNull(registry().getManagerUrl("sharedByUrl", VIEWS, CONTRIBUTOR)); //$NON-NLS-1$
		assertEquals(1, registry().getWidgetCount("sharedByUrl", VIEWS, CONTRIBUTOR, null)); //$NON-NLS-1$

		registry().addDynamicExtension(view("sharedByWidget", "S", null, new String[] {"wa", "wb"}), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		registry().addDynamicExtension(view("soleByWidget", "S", null, new String[] {"wa"}), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// wa is only taken out of sharedByWidget's list, since wb still uses it. soleByWidget goes
		// entirely.
		removed = registry().removeItemsByWidgetId(new String[] {"wa"}); //$NON-NLS-1$
		assertEquals(1, removed.length);
		assertNull(installed(VIEWS, "soleByWidget")); //$NON-NLS-1$
		assertFalse(stored("soleByWidget")); //$NON-NLS-1$
		assertNotNull(installed(VIEWS, "sharedByWidget")); //$NON-NLS-1$
		assertEquals(Arrays.asList(new String[] {"wb"}), registry().getDynamicExtension("sharedByWidget", VIEWS, CONTRIBUTOR).getWidgetIds()); //$NON-NLS-1$ //$NON-NLS-2$

		// An owner of shared extensions alone: what it loses is stored too.
		registry().addDynamicExtension(view("sharedOnly", "S", url, new String[] {url, "wx", "wy"}), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		assertEquals(0, registry().removeItemsByUrl(new String[] {url}).length);
		assertFalse(store().contains(url));
		assertEquals(0, registry().removeItemsByWidgetId(new String[] {"wx"}).length); //$NON-NLS-1$
		assertTrue(store().contains("widgetId=\"wy\"")); //$NON-NLS-1$
	}

	/** Dropped manager URLs stay dropped in the store. */
	@Test
	public void dropManagerUrls() throws Exception {
		registry().addDynamicExtension(view("taggedOne", "T", "http://localhost/tagOne", new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		registry().addDynamicExtension(view("taggedTwo", "T", "http://localhost/tagTwo", new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Only the listed URL is dropped.
		registry().removeManagedUrlTags(new String[] {"http://localhost/tagOne"}); //$NON-NLS-1$
		assertNull(registry().getManagerUrl("taggedOne", VIEWS, CONTRIBUTOR)); //$NON-NLS-1$
		assertFalse(store().contains("http://localhost/tagOne")); //$NON-NLS-1$
		assertTrue(store().contains("http://localhost/tagTwo")); //$NON-NLS-1$
		registry().removeAllManagedUrlTags();
		assertNull(registry().getManagerUrl("taggedTwo", VIEWS, CONTRIBUTOR)); //$NON-NLS-1$
		assertFalse(store().contains("managerUrl=")); //$NON-NLS-1$
	}

	/** An extension whose URL is in a catalog scope of the toolbox preferences is refused. */
	@Test
	public void userControlRefusesCatalogScopes() throws Exception {
		String url = "http://localhost/catalog-push"; //$NON-NLS-1$
		registry().addDynamicExtension(view("catalogView", "C", url, new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$
		registry().addDynamicExtension(view("unmanagedView", "U", null, new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$
		IEclipsePreferences toolbox = InstanceScope.INSTANCE.getNode("com.ibm.rcp.toolbox"); //$NON-NLS-1$
		try {
			// The key is catalog|scope and the value lists URLs separated by spaces. catalog.push
			// and user.catalog refuse, other scopes do not.
			toolbox.put("mycatalog|catalog.push", "http://localhost/x " + url); //$NON-NLS-1$ //$NON-NLS-2$
			assertFalse(registry().userControlAllowed("catalogView", VIEWS, CONTRIBUTOR, DynamicExtensionRegistry.EDIT)); //$NON-NLS-1$
			assertFalse(registry().userControlAllowed("catalogView", VIEWS, CONTRIBUTOR, DynamicExtensionRegistry.REMOVE)); //$NON-NLS-1$
			assertTrue(registry().userControlAllowed("unmanagedView", VIEWS, CONTRIBUTOR, DynamicExtensionRegistry.REMOVE)); //$NON-NLS-1$
			// Cleared between cases so that only one scope is present at a time.
			toolbox.clear();
			toolbox.put("mycatalog|user.catalog", url); //$NON-NLS-1$
			assertFalse(registry().userControlAllowed("catalogView", VIEWS, CONTRIBUTOR, DynamicExtensionRegistry.REMOVE)); //$NON-NLS-1$
			toolbox.clear();
			toolbox.put("mycatalog|other.scope", url); //$NON-NLS-1$
			assertTrue(registry().userControlAllowed("catalogView", VIEWS, CONTRIBUTOR, DynamicExtensionRegistry.EDIT)); //$NON-NLS-1$
		} finally {
			// Instance preferences outlive the test, so they are cleared even when an assertion
			// fails.
			toolbox.clear();
		}
	}

	/** The question is asked for an extension that widgets use; No and closing refuse. */
	@Test
	public void askToControlExtension() throws Exception {
		registry().addDynamicExtension(view("askedView", "A", null, new String[] {"aw"}), true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		final boolean[] result = new boolean[1];
		// The question comes up because askedView is used by widget aw. Yes gives true.
		List texts = answerDialog(Messages.confirm_edit_remove_title, IDialogConstants.YES_LABEL, new Runnable() {
			public void run() {
				result[0] = registry().askToControlExtension("askedView", VIEWS, CONTRIBUTOR, DynamicExtensionRegistry.REMOVE); //$NON-NLS-1$
			}
		});
		assertTrue(result[0]);
		assertTrue(texts.contains(Messages.extension_remove_warning));
		texts = answerDialog(Messages.confirm_edit_remove_title, IDialogConstants.NO_LABEL, new Runnable() {
			public void run() {
				result[0] = registry().askToControlExtension("askedView", VIEWS, CONTRIBUTOR, DynamicExtensionRegistry.EDIT); //$NON-NLS-1$
			}
		});
		assertFalse(result[0]);
		assertTrue(texts.contains(Messages.extension_edit_warning));
		// A null label closes the dialog, which counts as refusal.
		answerDialog(Messages.confirm_edit_remove_title, null, new Runnable() {
			public void run() {
				result[0] = registry().askToControlExtensions(DynamicExtensionRegistry.EDIT);
			}
		});
		assertFalse(result[0]);
	}

	/** Restricted data ids are refused until the list is cleared. */
	@Test
	public void restrictedDataIds() throws Exception {
		// Matched against the extension id.
		registry().restrictPopupsForDataIds(new ArrayList(Arrays.asList(new String[] {"restrictedView"}))); //$NON-NLS-1$
		assertFalse(registry().addDynamicExtension(view("restrictedView", "R", null, new String[0]), true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertNull(installed(VIEWS, "restrictedView")); //$NON-NLS-1$
		// Without the clear, every later add of this id would be refused.
		registry().clearRestrictPopupsForDataIdsList();
		assertTrue(registry().addDynamicExtension(view("restrictedView", "R", null, new String[0]), true)); //$NON-NLS-1$ //$NON-NLS-2$
		assertNotNull(installed(VIEWS, "restrictedView")); //$NON-NLS-1$
	}

	/** The administrator's allowed extension points, on load and at run time. */
	@Test
	public void administratorRestrictsExtensionPoints() throws Exception {
		String url = "http://localhost/restricted"; //$NON-NLS-1$
		assertTrue(registry().addDynamicExtension(command("trackedCommand", url), true)); //$NON-NLS-1$
		// These nodes persist until cleared, hence the finally below.
		IEclipsePreferences admin = new ManagedSettingsScope().getNode(ADMIN);
		IEclipsePreferences toolbox = new ManagedSettingsScope().getNode("com.ibm.rcp.toolbox"); //$NON-NLS-1$
		try {
			admin.putBoolean("toolboxspecifyExtPtIDs", true); //$NON-NLS-1$
			// Comma-and-space separated. The commands point is not among them.
			admin.put("toolboxdynamicExtPtIDs", "org.eclipse.ui.popupMenus, org.eclipse.ui.views"); //$NON-NLS-1$ //$NON-NLS-2$
			String path = storeFileWith(new String[][] {
					{VIEWS, CONTRIBUTOR, "", viewXml("allowedView", "A", "x")}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					{COMMANDS, CONTRIBUTOR, "", command("loadedCommand", null).getXml()}}); //$NON-NLS-1$ //$NON-NLS-2$
			// False because the file's command is refused, although its view installs.
			assertFalse(registry().loadDynamicExtensionsFromFile(path, true, null, null));
			assertNotNull(installed(VIEWS, "allowedView")); //$NON-NLS-1$
			assertNull(installed(COMMANDS, "loadedCommand")); //$NON-NLS-1$
			// A command installed before the restriction is removed and unstored at load as well.
			assertNull(installed(COMMANDS, "trackedCommand")); //$NON-NLS-1$
			assertFalse(stored("trackedCommand")); //$NON-NLS-1$
			assertFalse(stored("loadedCommand")); //$NON-NLS-1$
			// The removed command's manager URL stays in the toolbox node with an empty value.
			assertEquals("", toolbox.get(url, null)); //$NON-NLS-1$

			// "." matches no point, so even views are refused, and allowedView, installed above,
			// is removed too.
			admin.put("toolboxdynamicExtPtIDs", "."); //$NON-NLS-1$ //$NON-NLS-2$
			path = storeFileWith(new String[][] {{VIEWS, CONTRIBUTOR, "", viewXml("refusedView", "R", "x")}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			assertFalse(registry().loadDynamicExtensionsFromFile(path, true, null, null));
			assertNull(installed(VIEWS, "refusedView")); //$NON-NLS-1$
			assertNull(installed(VIEWS, "allowedView")); //$NON-NLS-1$
		} finally {
			// Cleared so that later tests run without restrictions.
			admin.clear();
			toolbox.clear();
		}
		registry().addDynamicExtension(command("runtimeCommand", null), true); //$NON-NLS-1$
		registry().addDynamicExtension(view("keptView", "K", null, new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$
		// The list names the points to keep. The count of 1 holds only while no other dynamic
		// extension outside views is left.
		List removed = registry().removeRestrcitedItemsByExtPt(new ArrayList(Arrays.asList(new String[] {VIEWS})));
		assertEquals(1, removed.size());
		assertNull(installed(COMMANDS, "runtimeCommand")); //$NON-NLS-1$
		assertFalse(stored("runtimeCommand")); //$NON-NLS-1$
		assertNotNull(installed(VIEWS, "keptView")); //$NON-NLS-1$
	}

	/** Google gadget entries are loaded as the OpenSocial ones. */
	@Test
	public void migrationToOpenSocial() throws Exception {
		IEclipsePreferences admin = new ManagedSettingsScope().getNode(ADMIN);
		LogCapture log = new LogCapture();
		try {
			admin.putBoolean("migrateGoogleGadgetToOpenSocial", true); //$NON-NLS-1$
			String path = storeFileWith(new String[][] {
					{VIEWS, CONTRIBUTOR, "", viewXml("gadgetView", "G", "com.ibm.rcp.toolbox.google.provider.GadgetContainerView")}, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
					{VIEWS, "com.ibm.rcp.toolbox.google.provider", "", viewXml("providedGadget", "P", "x")}}); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			registry().loadDynamicExtensionsFromFile(path, true, null, null);
		} finally {
			admin.clear();
			// Closed in finally so the handler never stays on the shared logger.
			log.close();
		}
		IExtension gadget = installed(VIEWS, "gadgetView"); //$NON-NLS-1$
		assertEquals("com.ibm.rcp.toolbox.opensocial.provider.OpenSocialContainerSidebarView", gadget.getConfigurationElements()[0].getAttribute("class")); //$NON-NLS-1$ //$NON-NLS-2$
		assertEquals("icons/OpenSocialWidget_Icon_16.png", gadget.getConfigurationElements()[0].getAttribute("icon")); //$NON-NLS-1$ //$NON-NLS-2$
		assertTrue(store().contains("OpenSocialContainerSidebarView")); //$NON-NLS-1$
		assertTrue(log.text().contains("com.ibm.rcp.toolbox.opensocial.provider")); //$NON-NLS-1$
	}

	/** Listeners hear a fired property until they are removed. */
	@Test
	public void propertyChangeListeners() {
		final List heard = new ArrayList();
		IPropertyChangeListener listener = new IPropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent event) {
				heard.add(event.getProperty());
			}
		};
		registry().addPropertyChangeListener(listener);
		// The listener is checked right after firing, so it has to be called before this call
		// returns.
		registry().firePropertyChange(DynamicExtensionRegistry.ADDED_ACTION);
		registry().removePropertyChangeListener(listener);
		registry().firePropertyChange(DynamicExtensionRegistry.REMOVED_ACTION);
		assertEquals(Arrays.asList(new String[] {DynamicExtensionRegistry.ADDED_ACTION}), heard);
	}

	/** A store that cannot be written brings up the error dialog. */
	@Test
	public void unwritableStoreShowsTheError() throws Exception {
		final File file = storeFile();
		// A directory where the store file should be makes writing it fail.
		file.delete();
		file.mkdir();
		// A directory with a file in it cannot be removed with File.delete, so the write cannot
		// clear the way.
		File inside = new File(file, "blocker"); //$NON-NLS-1$
		inside.createNewFile();
		List texts;
		try {
			texts = answerDialog(Messages.err_saving_registry_title, null, new Runnable() {
				public void run() {
					registry().addDynamicExtension(view("unsavedView", "U", null, new String[0]), true); //$NON-NLS-1$ //$NON-NLS-2$
				}
			});
		} finally {
			// Removed even on failure, so later saves can write the file again.
			inside.delete();
			file.delete();
		}
		assertTrue(texts.contains(Messages.err_saving_registry_msg));
		// The next save recreates the store as a plain file.
		registry().removeDynamicExtension("unsavedView", CONTRIBUTOR, VIEWS); //$NON-NLS-1$
		assertTrue(file.isFile());
	}

	/** The registry's log records come from the messages file, their arguments filled. */
	@Test
	public void logRecordsAreLocalized() throws Exception {
		LogCapture log = new LogCapture();
		DynamicExtension ext = new DynamicExtension("com.ibm.rcp.toolbox", "orphanView", viewXml("orphanView", "O", "x"), VIEWS); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		try {
			assertFalse(registry().addDynamicExtension(ext, true));
		} finally {
			log.close();
		}
		assertEquals("com.ibm.rcp.dynamic.extensions.extensions", DynamicExtensionLogger.get().getResourceBundleName()); //$NON-NLS-1$
		// Records are appended without separators, so only the start of the first one is checked.
		assertTrue(log.text().startsWith("The extension could not be added: the contributor com.ibm.rcp.toolbox is not installed.")); //$NON-NLS-1$
	}

	/** Collects the formatted records of the plug-in's logger. */
	private static class LogCapture extends Handler {
		private final StringBuffer text = new StringBuffer();

		/**
		 * Attaches itself to the shared logger. Callers must close it in a finally block.
		 */
		LogCapture() {
			DynamicExtensionLogger.get().addHandler(this);
		}

		public void publish(LogRecord record) {
			// formatMessage localizes through the record's bundle and fills its parameters,
			// without the header that format() would add.
			text.append(new SimpleFormatter().formatMessage(record));
		}

		public void flush() {
		}

		public void close() {
			DynamicExtensionLogger.get().removeHandler(this);
		}

		String text() {
			return text.toString();
		}
	}
}
