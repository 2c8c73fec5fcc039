package com.dorvira.fund.hk.download;

import static org.junit.Assert.assertEquals;

import com.dorvira.common.download.DataEvent;
import com.dorvira.common.download.DataListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TWFundDownloadJobListenerTest {

	/** JobMonitor listens to the job; the events come from the engine the job runs. */
	@Test
	public void theListenerHearsTheEngineOfTheJob() throws Exception {
		final List ends = new ArrayList();
		TWFundDownloadJob job = new TWFundDownloadJob();
		// The listener is added to the job, not the engine, and it must still hear the engine's
		// events.
		job.addDataListener(new DataListener() {
			public void dataAvailable(DataEvent e) {
			}

			public void end(DataEvent e) {
				ends.add(e);
			}
		});
		// With no download run, closing the engine should deliver exactly one end event.
		job.getDownloadEngine().close(); // an engine tells its listeners the end as it closes
		assertEquals(1, ends.size());
	}
}
