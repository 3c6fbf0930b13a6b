// Stand-in for the platform's directory CI: only the members this project calls.
package com.torrotro.deployit.repository.core;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/** A folder of CIs in the repository tree. */
@Metadata(description = "A directory that groups configuration items.")
public class Directory extends BaseConfigurationItem {
}
