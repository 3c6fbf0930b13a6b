// Stand-in for the platform's ModeShape settings: only the members this project calls.
package com.torrotro.xlplatform.jcr;

import com.typesafe.config.Config;

import org.infinispan.transaction.lookup.TransactionManagerLookup;

/**
 * Engine-level settings. ModeShape 5 runs its own local transactions, so the lookup is not used;
 * the repository's settings come from its configuration source.
 */
public class ModeshapeConfiguration {
    private final String engineName;

    public ModeshapeConfiguration(String engineName, TransactionManagerLookup transactionManagerLookup, Config config) {
        this.engineName = engineName;
    }

    public String getEngineName() {
        return engineName;
    }
}
