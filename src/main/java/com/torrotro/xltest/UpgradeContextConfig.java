/*
 * Builds the same context as ContextConfig, but always turns demo data off, whatever the
 * xlt.load.demo.data property says.
 */
package com.torrotro.xltest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Configuration;

@Configuration
public class UpgradeContextConfig extends ContextConfig {
    private static final Logger LOG = LoggerFactory.getLogger(UpgradeContextConfig.class.getName());

    @Override
    public boolean loadDemoData() {
        return false;
    }
}
