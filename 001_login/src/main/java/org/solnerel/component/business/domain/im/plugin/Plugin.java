package org.solnerel.component.business.domain.im.plugin;

/**
 * A plugin jar, as stored by the {@code PluginDAO}.
 */
public class Plugin {

    /** The plugin key. */
    private final String key;

    /** The plugin name. */
    private final String name;

    /** The jar contents. */
    private final byte[] jar;

    /** Constructs a {@link Plugin}. */
    public Plugin(String key, String name, byte[] jar) {
        this.key = key;
        this.name = name;
        this.jar = jar;
    }

    /** Returns the plugin key. */
    public String getKey() {
        return key;
    }

    /** Returns the plugin name. */
    public String getName() {
        return name;
    }

    /** Returns the jar contents. */
    public byte[] getJar() {
        return jar;
    }
}
