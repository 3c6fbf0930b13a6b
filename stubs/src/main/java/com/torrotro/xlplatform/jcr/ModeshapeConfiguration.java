// Stand-in for the platform's ModeShape settings: only the members this project calls.
package com.torrotro.xlplatform.jcr;

import com.typesafe.config.Config;

import org.infinispan.transaction.lookup.TransactionManagerLookup;

/**
 * Engine-level settings. ModeShape 5 runs its own local transactions, so the lookup is only kept.
 */
public class ModeshapeConfiguration {
    private final String engineName;
    private final TransactionManagerLookup transactionManagerLookup;
    private final Config config;

    public ModeshapeConfiguration(String engineName, TransactionManagerLookup transactionManagerLookup, Config config) {
        this.engineName = engineName;
        this.transactionManagerLookup = transactionManagerLookup;
        this.config = config;
    }

    public String getEngineName() {
        return engineName;
    }

    public TransactionManagerLookup getTransactionManagerLookup() {
        return transactionManagerLookup;
    }

    public Config getConfig() {
        return config;
    }
}
