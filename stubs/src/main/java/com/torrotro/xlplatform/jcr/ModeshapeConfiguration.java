// Stand-in for the platform's ModeShape settings: only the members this project calls.
package com.torrotro.xlplatform.jcr;

import com.typesafe.config.Config;

import org.infinispan.transaction.lookup.TransactionManagerLookup;

/**
 * Engine-level settings, none of them used: ModeShape 5 runs its own local transactions, and the
 * repository's settings come from its configuration source.
 */
public class ModeshapeConfiguration {
    public ModeshapeConfiguration(String engineName, TransactionManagerLookup transactionManagerLookup, Config config) {
    }
}
