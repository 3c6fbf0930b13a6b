// Stand-in for the platform's id of the local descriptor registry: only the members this project calls.
package com.torrotro.deployit.booter.local;

public class LocalDescriptorRegistryId {
    @Override
    public String toString() {
        return "local";
    }
}
