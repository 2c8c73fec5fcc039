/*
 * Runs the shutdown steps: closes the ORM session, stops the default Quartz scheduler and logs any
 * failure, then shuts down the log server in every case.
 */
package com.dorvira.common.fund;

import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.scheduler.SchedulerUtil;

import org.quartz.Scheduler;

public class DefaultShutdown {
	private static DefaultShutdown inst = null;
	
	/**
	 * Creates one shared instance on the first call and returns that same instance after that.
	 */
	public static DefaultShutdown getInstance() {
		if(inst==null)
			inst = new DefaultShutdown();
		return inst;
	}
	
	//	[1] close session
	//	[2] shutdown default scheduler
	//	[3] shutdown server
	public void shutdown() {
		try {
			PluginLogManager.getLogger(DefaultShutdown.class)
				.info("Executing shutdown procedure...");
			
			//	[1] close session
			ORMUtil.closeSession();
			//	[2] shutdown default scheduler
			Scheduler sched = SchedulerUtil.getDefaultScheduler();
			sched.shutdown();
		}
		catch(Throwable t) {
			// If closing the session fails, the scheduler is not stopped, but the log server
			// shutdown in the finally block still runs.
			PluginLogManager.getLogger(DefaultShutdown.class)
				.error(t.getMessage(), t);
		}
		finally {
			//	[3] shutdown server
			PluginLogManager.shutdownServer();
		}
	}
}
