/*
 * Builds the Spring beans for the UI process. It scans the UI, support, service, settings-service
 * and application-handler packages, reads pool sizes from application.properties, and turns on
 * async and scheduled execution. It declares the worker pool, the scheduler and two alert queues
 * that differ only by name.
 */
package com.dranobex.download.client.ui;

import com.dranobex.download.client.ui.mvc.alert.AlertQueue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Spring configuration for the UI components.
 */
@Configuration
@ComponentScan(basePackages = { "com.dranobex.download.client.ui", "com.dranobex.download.client.support", "com.dranobex.download.client.service", 
		"com.dranobex.download.client.settings.service", "com.dranobex.download.client.common.application.handler"})
@PropertySource("classpath:/application.properties")
@EnableAsync
@EnableScheduling
public class ClientUIConfig {

	private static final Logger log = LoggerFactory.getLogger(ClientUIConfig.class);

	@Value("${com.dranobex.download.client.core.pool.size}")
	private int corePoolSize;
	@Value("${com.dranobex.download.client.max.threads}")
	private int maxPoolSize;
	@Value("${com.dranobex.download.client.max.queue.capacity}")
	private int maxQueueCapacity;

	private ThreadPoolTaskExecutor taskExecutor;

	@Bean
	public ThreadPoolTaskExecutor taskExecutor() {
		// The pool is built once and reused on later calls. initialize must come after the sizes
		// are set, because it creates the pool from them.
		if (taskExecutor == null) {
			taskExecutor = new ThreadPoolTaskExecutor();
			taskExecutor.setCorePoolSize(corePoolSize);
			taskExecutor.setMaxPoolSize(maxPoolSize);
			// Threads beyond the core size start only when the queue is full. For example, with
			// core 2, max 5 and capacity 10, tasks 3 to 12 wait in the queue, and only task 13
			// starts a third thread.
			taskExecutor.setQueueCapacity(maxQueueCapacity);
			taskExecutor.setThreadNamePrefix("PDC-UI-Thread-");
			taskExecutor.initialize();
			log.debug("Task Executor created. Active threads: {} , Pool Size: {}, Core Pool Size: {}, Max Pool Size: {}",
					taskExecutor.getActiveCount(), taskExecutor.getPoolSize(), taskExecutor.getCorePoolSize(),
					taskExecutor.getMaxPoolSize());
		}
		return taskExecutor;
	}

	@Bean
	public TaskScheduler taskScheduler() {
		// With default settings this scheduler has one thread, so @Scheduled tasks run one at a
		// time.
		return new ThreadPoolTaskScheduler();
	}
	
	@Bean
	public AlertQueue defaultAlertQueue() {
		return new AlertQueue("defaultAlertQueue");
	}
	
	// Both queues share one type, so injection points must select a queue by bean name.
	@Bean
	public AlertQueue priorityAlertQueue() {
		return new AlertQueue("priorityAlertQueue");
	}
	
}
