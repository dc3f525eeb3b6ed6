package com.ibm.rcp.dynamic.extensions;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.ui.IStartup;

/**
 * Schedules an "initialize" job at startup that initializes the
 * dynamic extension registry after a short delay.
 */
public class Startup implements IStartup {
	
	/**
	 * Delay in milliseconds before the job first runs.
	 */
	private final static long DELAY = 3000;	/* wait 3 seconds */


	public void earlyStartup() {
		// Registry setup runs on a background job, off the startup thread; any failure is not
		// reported through the returned status.
		Job job = new Job("initJob") {  //$NON-NLS-1$
			protected IStatus run(IProgressMonitor monitor) {	
				DynamicExtensionRegistry.init();
				return Status.OK_STATUS;
			}
		};
		 job.schedule(DELAY);
	}

}
