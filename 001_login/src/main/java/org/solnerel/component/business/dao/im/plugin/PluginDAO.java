package org.solnerel.component.business.dao.im.plugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import org.solnerel.component.business.domain.im.plugin.Plugin;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Stores plugin jars in the {@code plugins} table.
 */
public class PluginDAO {

    /** The JDBC template. */
    private final JdbcTemplate template;

    /** Constructs a {@link PluginDAO}. */
    public PluginDAO(JdbcTemplate template) {
        this.template = template;
    }

    /** Returns the plugins. */
    public Iterator<Plugin> getPlugins() {
        return template.query("SELECT plugin_key, name, jar FROM plugins",
                              (set, row) -> new Plugin(set.getString(1), set.getString(2), set.getBytes(3)))
                .iterator();
    }

    /**
     * Saves a plugin, replacing any with the same key.
     *
     * @param key    the plugin key
     * @param name   the plugin name
     * @param stream the jar contents
     * @throws IOException if the stream cannot be read
     */
    public void save(String key, String name, InputStream stream) throws IOException {
        template.update("MERGE INTO plugins (plugin_key, name, jar) KEY (plugin_key) VALUES (?, ?, ?)",
                        key, name, stream.readAllBytes());
    }

    /**
     * Removes a plugin.
     *
     * @param key the plugin key
     */
    public void remove(String key) {
        template.update("DELETE FROM plugins WHERE plugin_key = ?", key);
    }
}
