package com.pg;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the program: the catalogue, the settings it holds, and the scheduler that runs the six jobs.
 */
public class Main {

	private static Logger logger = LogManager.getLogger(Main.class);

	public static void main(String[] args) throws InterruptedException {
		ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml",
				"schedulerContext.xml");
		context.registerShutdownHook();
		logger.info("Back end started");
		Thread.currentThread().join();
	}
}
