package org.solnerel.component.business.service;

import javax.sql.DataSource;

import org.h2.jdbcx.JdbcConnectionPool;
import org.solnerel.component.business.dao.im.plugin.PluginDAO;
import org.solnerel.component.business.service.archetype.ArchetypeService;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;

/**
 * Configures the data source named by the {@code db.url} system property, its schema, the
 * archetype service and the {@link PluginDAO}.
 */
@Configuration
public class ServiceConfig {

    /** Returns the data source, creating the schema if it is absent. */
    @Bean
    public DataSource dataSource() {
        // Pooled, so the database stays open rather than being reopened for each statement.
        DataSource dataSource = JdbcConnectionPool.create(System.getProperty("db.url"), "sa", "");
        new ResourceDatabasePopulator(new ClassPathResource("schema.sql")).execute(dataSource);
        return dataSource;
    }

    /**
     * Returns the archetype service.
     *
     * @param dataSource the data source
     * @return the archetype service
     */
    @Bean
    public ArchetypeService archetypeService(DataSource dataSource) {
        return new ArchetypeService(new JdbcTemplate(dataSource));
    }

    /**
     * Returns the plugin DAO.
     *
     * @param dataSource the data source
     * @return the plugin DAO
     */
    @Bean
    public PluginDAO pluginDAO(DataSource dataSource) {
        return new PluginDAO(new JdbcTemplate(dataSource));
    }
}
