/*
 * Starts the program's full Spring wiring from applicationContext.xml and schedulerContext.xml
 * over the example catalogue. It checks that start-up copies the component settings into
 * PCHelperConstant. It also checks that the Quartz scheduler shares the msService bean and holds
 * jobs of six classes.
 */
package com.pg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Paths;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.impl.matchers.GroupMatcher;
import org.springframework.context.support.ClassPathXmlApplicationContext;

import com.pg.helper.constant.PCHelperConstant;

class MainTest {

	@Test
	void theProgramLoadsItsSettingsAndSchedulesTheSixJobs() throws Exception {
		TestCatalogue.clear();
		TestCatalogue.load(Paths.get("stubs/catalogue"));
		// The name is cleared first, so the value asserted inside the block can only come from
		// this context's start-up and not from an earlier test in the same JVM.
		PCHelperConstant.setComponentName(null);
		try (ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml",
				"schedulerContext.xml")) {
			assertEquals("pg-m365-1", PCHelperConstant.getComponentName());
			assertEquals(2, PCHelperConstant.getThreadLimit());
			assertEquals("graph-app", PCHelperConstant.getMSClientId());

			Scheduler scheduler = context.getBean(Scheduler.class);
			// The scheduler's own context must hold the very instance built by the application
			// context, not a second copy.
			assertSame(context.getBean("msService"), scheduler.getContext().get("msService"));
			// Only the job classes' simple names are compared, so job keys and groups do not
			// matter.
			Set<String> jobs = scheduler.getJobKeys(GroupMatcher.anyJobGroup()).stream()
					.map(key -> uncheckedJobClass(scheduler, key)).collect(Collectors.toSet());
			assertEquals(Set.of("ODBManualBackupeJob", "ODBAutoScheduleJob", "OutlookBackupScheduleJob",
					"MailAutoScheduleJob", "SharePointManualBackupJob", "SPAutoScheduleJob"), jobs);
		}
	}

	/**
	 * This wraps the checked SchedulerException so the lookup can run inside the stream's lambda.
	 */
	private static String uncheckedJobClass(Scheduler scheduler, JobKey key) {
		try {
			return scheduler.getJobDetail(key).getJobClass().getSimpleName();
		} catch (SchedulerException e) {
			throw new IllegalStateException(e);
		}
	}
}
