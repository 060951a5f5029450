package com.lantetia.upraise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lantetia.upraise.models.common.activeobjects.UpraiseProperties;
import com.lantetia.upraise.services.tx.common.SettingsService;
import com.lantetia.upraise.testsupport.TestHost;
import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class HostStartTest {

    @Test
    public void startMigratesTheSchemaAndWiresTheComponents() throws Exception {
        String table = TestHost.host().getActiveObjects().getTableName(UpraiseProperties.class);
        assertEquals("AO_7663E1_UPRAISE_PROPERTIES", table);
        try (Connection connection = TestHost.host().getDataSource().getConnection();
                ResultSet tables = connection.getMetaData().getTables(null, null, table, null)) {
            assertTrue(table + " exists", tables.next());
        }

        SettingsService settings = TestHost.component(SettingsService.class);
        String key = "HOST_START_TEST";
        settings.put(key, "on");
        assertEquals(1, TestHost.component(ActiveObjects.class).count(UpraiseProperties.class, "KEY = ? AND VALUE = ?", key, "on"));
        assertEquals("on", settings.get(key));
        settings.remove(key);
        assertEquals(0, TestHost.component(ActiveObjects.class).count(UpraiseProperties.class, "KEY = ?", key));
        assertNull(settings.get(key));
    }
}
