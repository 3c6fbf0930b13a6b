package com.torrotro.xltest;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

/**
 * The server's settings: application.conf on the class path, overridden by -Dkey=value system
 * properties (and -Dconfig.file) the way typesafe config allows.
 */
public final class SystemProperties {
    /**
     * Never instantiated; only the static accessor is used.
     */
    private SystemProperties() {
    }

    public static Config getConfig() {
        return ConfigFactory.load();
    }
}
