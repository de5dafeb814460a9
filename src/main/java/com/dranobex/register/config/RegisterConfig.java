/*
 * Spring configuration for the register tool that lazily scans the listed packages, loads
 * application.properties and supplies two beans.
 */
package com.dranobex.register.config;

import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.message.application.port.in.ArchiveMessageUseCase;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@ComponentScan(lazyInit = true, basePackages = {
		"com.dranobex.download.client.handler",
		"com.dranobex.download.client.service",
		"com.dranobex.download.client.support",
		"com.dranobex.register"
})
@PropertySource("classpath:/application.properties")
public class RegisterConfig {

	@Bean
	public static PropertySourcesPlaceholderConfigurer propertiesResolver() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	@Bean
	public ArchiveMessageUseCase archiveMessageUseCase() {
		return new ArchiveMessageUseCase() {
			@Override
			public void archive(MessageDto message) {
				// messages are not archived by the register tool
			}
		};
	}

}
