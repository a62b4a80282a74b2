/*
 * Checks what the app keeps, under Robolectric. SentinelConfig's updateSettings and settingsGet
 * must round-trip strings, booleans, floats, ints, longs and string sets and refuse other types.
 * DatabaseController starts with one server and adds, updates and deletes rows by id. The servers
 * helper flattens each row to one string, so a whole list compares in one assertion.
 */
package com.draverio.sentinelconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.draverio.sentinelconfig.application.SentinelConfig;
import com.draverio.sentinelconfig.dataModels.WiboxServerData;
import com.draverio.sentinelconfig.database.DatabaseController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What the app keeps: SentinelConfig's settings and DatabaseController's servers. */
@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    @Test
    public void settingsKeepEachSupportedTypeAndRefuseOthers() {
        SentinelConfig settings = SentinelConfig.getInstance();
        Set<String> names = new HashSet<>(Arrays.asList("a", "b"));
        // The seven values cover each accepted type. The last is an empty set read back with a
        // non-empty default, and every default differs from its value, so a read that ignored the
        // stored value would fail.
        Object[] values = {"text", true, 1.5f, 7, 8L, names, Collections.emptySet()};
        for (int i = 0; i < values.length; i++) {
            assertTrue(settings.updateSettings("key" + i, values[i]));
        }
        Object[] defaults = {"", false, 0f, 0, 0L, Collections.emptySet(), names};
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], settings.settingsGet("key" + i, defaults[i]));
        }

        assertFalse(settings.updateSettings("refused", null));
        // A Double is refused although a Float is kept, and a set holding an Integer is refused
        // just like null.
        assertFalse(settings.updateSettings("refused", 2.5));
        assertFalse(settings.updateSettings("refused", new HashSet<>(Collections.singleton(3))));
        assertEquals("none", settings.settingsGet("refused", "none"));
        // A default of another type than the stored value yields null: key0 holds a String, but
        // the default asked with is a Double.
        assertNull(settings.settingsGet("key0", 2.5));
    }

    @Test
    public void databaseAddsUpdatesAndDeletesServers() {
        DatabaseController db = new DatabaseController(RuntimeEnvironment.getApplication());
        // A fresh database already holds server 1 (lyra), so the first added row gets id 2.
        assertEquals(Arrays.asList("1 lyra http://server.example"), servers(db));

        db.addServer(new WiboxServerData("data.example", "home", "https://"));
        assertEquals(Arrays.asList("1 lyra http://server.example", "2 home https://data.example"), servers(db));

        WiboxServerData home = db.getAllServers().get(1);
        home.setServerAddress("other.example");
        db.updateServer(home);
        WiboxServerData unknown = new WiboxServerData("nowhere", "ghost", "http://");
        unknown.setServerID(99);
        // Updating and then deleting id 99, which has no row, changes nothing and does not throw,
        // as the next assertion shows.
        db.updateServer(unknown);
        db.deleteServer(99);
        assertEquals(Arrays.asList("1 lyra http://server.example", "2 home https://other.example"), servers(db));

        db.deleteServer(1);
        assertEquals(Arrays.asList("2 home https://other.example"), servers(db));
    }

    private static List<String> servers(DatabaseController db) {
        List<String> rows = new ArrayList<>();
        for (WiboxServerData server : db.getAllServers()) {
            rows.add(server.getServerID() + " " + server.getServerName() + " " + server.getServerMode() + server.getServerAddress());
        }
        return rows;
    }
}
