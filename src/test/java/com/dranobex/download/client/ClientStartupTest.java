/*
 * Starts the service and checks three things: the root endpoint answers OK, the health check
 * reports the region, the version and the custom profile product among the active products, and
 * the database file exists with the initial Liquibase changeset recorded.
 */
package com.dranobex.download.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dranobex.download.client.service.ConfigurationService;

import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;

class ClientStartupTest {

    @Test
    void serviceStartsWithItsSchemaAndAnswersTheLocalApi() throws Exception {
        RunningService.start();

        assertEquals("OK", RunningService.json(RunningService.get("/")).get("data"));

        Map<String, Object> health = RunningService.json(RunningService.get("/api/1.0/application/healthCheck"));
        assertEquals("EU", health.get("region"));
        assertEquals("1.0.0", health.get("applicationVersion"));
        ConfigurationService configuration = RunningService.bean(ConfigurationService.class);
        // Each active product arrives as a JSON map; only its productCode is kept for the
        // membership check, and the list is shown on failure.
        List<?> productCodes = ((List<?>) health.get("activeProducts")).stream().map(p -> ((Map<?, ?>) p).get("productCode")).toList();
        assertTrue(productCodes.contains(configuration.getProductCodeCustomProfile()), productCodes.toString());

        assertTrue(Files.exists(configuration.getDatabaseFilePath()));
        try (Connection connection = RunningService.bean(DataSource.class).getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT COUNT(*) FROM DATABASECHANGELOG WHERE ID = ?")) {
            statement.setString(1, "0001-initial-schema");
            ResultSet result = statement.executeQuery();
            result.next();
            assertEquals(1, result.getInt(1));
        }
    }
}
