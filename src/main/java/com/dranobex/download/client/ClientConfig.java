/*
 * Sets up the client's Spring context. It provides EclipseLink JPA on a DriverManager data source,
 * a Liquibase runner that first clears leftover lock rows, a JPA transaction manager, a cached
 * thread-pool executor and a scheduler. It also builds RestTemplate clients on Apache HttpClient
 * that use the SSL context from certificateHandler. Because the class is a @Configuration, calls
 * between its bean methods, such as dataSource() inside entityManagerFactory() and liquibase(), go
 * through Spring and return the container's singleton instead of new objects. The @DependsOn on
 * liquibase makes the entity manager factory exist before migrations are set up.
 */
package com.dranobex.download.client;

import com.dranobex.download.client.data.integrity.application.bean.DranobexEntityManagerFactoryBean;
import com.dranobex.download.client.handler.CertificateHandler;
import com.dranobex.download.client.handler.ProxyHandler;
import com.dranobex.download.client.support.DatabaseConstants;

import jakarta.persistence.SharedCacheMode;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.sql.DataSource;

import liquibase.integration.spring.SpringLiquibase;

import org.apache.hc.client5.http.classic.HttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.client5.http.impl.io.PoolingHttpClientConnectionManagerBuilder;
import org.apache.hc.client5.http.io.HttpClientConnectionManager;
import org.apache.hc.client5.http.ssl.SSLConnectionSocketFactory;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.io.SocketConfig;
import org.apache.hc.core5.util.Timeout;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.annotation.FilterType;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.Scope;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.env.Environment;
import org.springframework.dao.annotation.PersistenceExceptionTranslationPostProcessor;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.orm.jpa.JpaTransactionManager;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaDialect;
import org.springframework.orm.jpa.vendor.EclipseLinkJpaVendorAdapter;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.web.client.RestTemplate;

/**
 * The exclude filter is a regular expression matched against fully qualified class names, so
 * classes under the ui package are not picked up by the component scan, while JPA repositories are
 * still searched in the whole client package.
 */
@Configuration
@ComponentScan(
        basePackages = {"com.dranobex.download.client"},
        excludeFilters = @ComponentScan.Filter(
                type = FilterType.REGEX, pattern = "com.dranobex.download.client.ui.*"))
@PropertySource("classpath:/application.properties")
@EnableAsync
@EnableTransactionManagement
@EnableJpaRepositories(basePackages = "com.dranobex.download.client")
public class ClientConfig {

    // Read timeout set as the default socket config of every pooled HTTP connection, so a response
    // that sends no data for 180 seconds fails with a timeout instead of blocking a thread.
    private static final Timeout DEFAULT_SOCKET_TIMEOUT_IN_SEC = Timeout.ofSeconds(180);

    // Used both for the metadata lookup that checks whether the table exists and to build the two
    // queries below.
    private static final String LIQUIBASE_LOCK_TABLE_NAME = "DATABASECHANGELOGLOCK";
    // Used only to test whether at least one lock row is set.
    private static final String SELECT_LIQUIBASE_LOCKS_QUERY =
            String.format("SELECT * FROM %s WHERE LOCKED = true", LIQUIBASE_LOCK_TABLE_NAME);
    // Runs only after the select has found a set lock, and deletes every such row.
    private static final String DELETE_LIQUIBASE_LOCKS_QUERY =
            String.format("DELETE FROM %s WHERE LOCKED = true", LIQUIBASE_LOCK_TABLE_NAME);

    private static final Logger log = LoggerFactory.getLogger(ClientConfig.class);

    // Cache for taskExecutor(): null until the first call, then the one initialised pool that
    // every later call returns.
    private ThreadPoolTaskExecutor taskExecutor;

    // Pool limits come from application.properties; the static propertiesResolver bean resolves
    // these placeholders.
    @Value("${com.dranobex.download.client.core.pool.size}")
    private int corePoolSize;
    @Value("${com.dranobex.download.client.max.threads}")
    private int maxPoolSize;
    @Value("${com.dranobex.download.client.max.queue.capacity}")
    private int maxQueueCapacity;

    // Read by dataSource() for the JDBC driver, URL and credentials under the keys in
    // DatabaseConstants.
    @Autowired
    private Environment environment;

    @Autowired
    private ProxyHandler proxyHandler;

    @Autowired
    private CertificateHandler certificateHandler;

    // DDL generation is turned off both on the adapter and through eclipselink.ddl-generation, so
    // EclipseLink never creates or alters tables. The shared cache is also disabled twice, with
    // SharedCacheMode.NONE and eclipselink.cache.shared.default=false, so entities are not kept in
    // a cache shared across entity managers.
    @Bean
    public LocalContainerEntityManagerFactoryBean entityManagerFactory() {
        EclipseLinkJpaVendorAdapter jpaVendorAdapter = new EclipseLinkJpaVendorAdapter();
        jpaVendorAdapter.setGenerateDdl(false);
        jpaVendorAdapter.setShowSql(false);

        // The project's own subclass is used in place of the plain Spring factory bean, and
        // entities are scanned from the whole client package.
        LocalContainerEntityManagerFactoryBean em = new DranobexEntityManagerFactoryBean();
        em.setPackagesToScan(new String[] {"com.dranobex.download.client"});
        em.setSharedCacheMode(SharedCacheMode.NONE);
        em.setJpaDialect(new EclipseLinkJpaDialect());
        em.setJpaVendorAdapter(jpaVendorAdapter);
        em.setDataSource(dataSource());
        em.setJpaProperties(additionalProperties());

        return em;
    }

    // Static weaving means entity classes must already be woven at build time, and EclipseLink
    // does not weave them while loading.
    private Properties additionalProperties() {
        Properties properties = new Properties();
        properties.put("eclipselink.weaving", "static");
        properties.put("eclipselink.cache.shared.default",
                String.valueOf(false));
        properties.put("eclipselink.ddl-generation", "none");

        return properties;
    }

    // DriverManagerDataSource opens a new JDBC connection on every getConnection call and keeps no
    // pool, so removeLiquibaseLocksIfNecessary gets a connection of its own that its
    // try-with-resources closes.
    @Bean
    public DataSource dataSource() {
        DriverManagerDataSource dataSource = new DriverManagerDataSource();

        dataSource.setDriverClassName(environment.getProperty(DatabaseConstants.DB_PROPERTY_DRIVER));
        dataSource.setUrl(environment.getProperty(DatabaseConstants.DB_PROPERTY_URL));
        dataSource.setUsername(environment.getProperty(DatabaseConstants.DB_PROPERTY_USER));
        dataSource.setPassword(environment.getProperty(DatabaseConstants.DB_PROPERTY_PASS));

        return dataSource;
    }

    @DependsOn("entityManagerFactory")
    @Bean
    public SpringLiquibase liquibase() {

        // A lock row left behind by a process that stopped during a migration would make Liquibase
        // wait for the lock and then fail. The row is cleared here, before the SpringLiquibase
        // bean is created and initialised, which is when it runs the changelog.
        removeLiquibaseLocksIfNecessary(dataSource());

        SpringLiquibase liquibase = new SpringLiquibase();
        // getSystemResource returns null when config/liquibase/master.xml is not on the system
        // class path; toExternalForm then throws a NullPointerException and bean creation fails.
        String masterFile = ClassLoader.getSystemResource("config/liquibase/master.xml").toExternalForm();
        liquibase.setChangeLog(masterFile);
        liquibase.setDataSource(dataSource());

        return liquibase;
    }

    // Checks first whether the lock table exists, so a new database without Liquibase tables does
    // not make the SELECT fail. It deletes only when a locked row is found. For example, two
    // locked rows give an updateCount of 2, and "Removed 2 active Liquibase locks." is logged. Any
    // SQLException is only logged, and liquibase() then goes on to build the bean.
    private void removeLiquibaseLocksIfNecessary(DataSource dataSource) {
        try (final Connection connection = dataSource.getConnection();
             Statement statement = connection.createStatement()) {

            // The exact table name is passed as the name pattern, so one returned row means the
            // table exists. No row skips both queries.
            ResultSet rset = connection.getMetaData().getTables(null, null, LIQUIBASE_LOCK_TABLE_NAME, null);
            boolean lockTableExists = rset.next();
            if (lockTableExists) {
                rset = statement.executeQuery(SELECT_LIQUIBASE_LOCKS_QUERY);
                boolean hasLiquibaseLocks = rset.next();
                if (hasLiquibaseLocks) {
                    int updateCount = statement.executeUpdate(DELETE_LIQUIBASE_LOCKS_QUERY);
                    if (updateCount > 0) {
                        log.error("Removed {} active Liquibase locks.", updateCount);
                    }
                }
            }
        } catch (SQLException e) {
            log.error("Exception occured while trying to remove Liquibase lock", e);
        }
    }

    @Bean
    public PlatformTransactionManager transactionManager() {

        JpaTransactionManager transactionManager = new JpaTransactionManager();
        // entityManagerFactory() returns the factory bean, and getObject() gives the
        // EntityManagerFactory it has built.
        transactionManager.setEntityManagerFactory(entityManagerFactory().getObject());

        return transactionManager;
    }
    
    // Static, so this BeanFactoryPostProcessor is registered without creating ClientConfig first,
    // and the @Value fields above can still be resolved through it.
    @Bean 
    public static PropertySourcesPlaceholderConfigurer propertiesResolver() {
        return new PropertySourcesPlaceholderConfigurer();
    }
    
    // Turns persistence exceptions thrown by @Repository beans into Spring's DataAccessException
    // types.
    @Bean
    public PersistenceExceptionTranslationPostProcessor exceptionTranslation() {
        return new PersistenceExceptionTranslationPostProcessor();
    }
    
    // The pool is built and initialised once, then cached in the field; Spring calls shutdown on
    // it when the context closes. Extra threads above the core size start only once the queue is
    // full. For example, with core 4, queue 100 and max 8, up to 4 threads run until 100 tasks are
    // waiting, then up to 8. After that, further submissions are rejected.
    @Bean(destroyMethod = "shutdown")
    public ThreadPoolTaskExecutor taskExecutor() {
        
        if (taskExecutor == null) {
            taskExecutor = new ThreadPoolTaskExecutor();     
            taskExecutor.setCorePoolSize(corePoolSize);
            taskExecutor.setMaxPoolSize(maxPoolSize);
            taskExecutor.setQueueCapacity(maxQueueCapacity);
            taskExecutor.setThreadNamePrefix("PDC-Thread-");
            taskExecutor.initialize();
             
            log.debug("Task Executor created. Active threads: " + taskExecutor.getActiveCount()
                + ", Pool Size: " + taskExecutor.getPoolSize() + ", Core Pool Size: " + taskExecutor.getCorePoolSize()
                + ", Max Pool Size: " + taskExecutor.getMaxPoolSize());
        }
        
        return taskExecutor;
    }
        
    // Running tasks may finish for up to 30 seconds at shutdown. The overridden destroy first
    // tells the executor to drop delayed tasks that have not started yet, so they do not fire
    // during that wait. With no pool size set, the scheduler runs on one thread.
    @Bean
    public ThreadPoolTaskScheduler taskScheduler() {
        ThreadPoolTaskScheduler taskScheduler = 
                new ThreadPoolTaskScheduler() {
                    private static final long serialVersionUID = -1L;

                    @Override
                    public void destroy() {
                        getScheduledThreadPoolExecutor().setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
                        super.destroy();
                    }
                };
        taskScheduler.setWaitForTasksToCompleteOnShutdown(true);
        taskScheduler.setAwaitTerminationSeconds(30);
        return taskScheduler;
    }
    
    // Returns a client for each URL. It uses a proxy only when proxyHandler gives one for that
    // URL, and otherwise returns the shared client without a proxy. One client is built per proxy
    // and kept, so its connection pool is reused.
    @Bean
    public Function<String, RestTemplate> restTemplateWithProxyFactory() {
        // The map is captured by the returned function, so every call shares it. computeIfAbsent
        // builds one client per distinct Proxy, compared by type and address, so two URLs that get
        // the same proxy host and port reuse one client.
        Map<Proxy, RestTemplate> restTemplatesWithProxy = new ConcurrentHashMap<>();
        return url -> {
            // proxyHandler is asked again on every call, so a changed answer for a URL takes
            // effect on the next lookup.
            Proxy proxy = proxyHandler.getProxyForUrl(url);
            return proxy != null ? restTemplatesWithProxy.computeIfAbsent(proxy, this::restTemplateWithProxy) : restTemplateWithoutProxy();
        };
    }
    
    // Prototype scope with autowireCandidate=false: a new client is built each time it is
    // requested with a Proxy argument, and it is never injected where a RestTemplate is wanted,
    // which leaves restTemplateWithoutProxy as the injectable one.
    @Bean(autowireCandidate = false)
    @Scope("prototype")
    public RestTemplate restTemplateWithProxy(Proxy proxy) {
        // The proxy's socket address supplies the host name and port that become the HTTP proxy
        // for every request of this client.
        var proxyAddress = (InetSocketAddress)proxy.address();
        var httpHost = new HttpHost(proxyAddress.getHostName(), proxyAddress.getPort());
        HttpClient httpClient = getHttpClientBuilderWithCorrectSSLContext()
            .setProxy(httpHost)
            .build();
        HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        
        return new RestTemplate(requestFactory);
    }
    
    @Bean
    public RestTemplate restTemplateWithoutProxy() {
       HttpClient httpClient = getHttpClientBuilderWithCorrectSSLContext().build();
       HttpComponentsClientHttpRequestFactory requestFactory = new HttpComponentsClientHttpRequestFactory(httpClient);
        
        return new RestTemplate(requestFactory);
    }
    
    // Each call creates a new SSL socket factory from certificateHandler's SSLContext and a new
    // connection pool with the 180-second read timeout, so every client built from it has its own
    // pool. It returns the builder instead of a client so restTemplateWithProxy can add a proxy
    // before build().
    private HttpClientBuilder getHttpClientBuilderWithCorrectSSLContext() {
        SSLConnectionSocketFactory socketFactory = 
                new SSLConnectionSocketFactory(certificateHandler.getSSLContext());
        
        var socketConfig = SocketConfig.custom().setSoTimeout(DEFAULT_SOCKET_TIMEOUT_IN_SEC).build();
        HttpClientConnectionManager connectionManager =
                PoolingHttpClientConnectionManagerBuilder.create().setSSLSocketFactory(socketFactory)
                .setDefaultSocketConfig(socketConfig)
                .build();
        
        return HttpClients.custom()
                .setConnectionManager(connectionManager);
    }
}
