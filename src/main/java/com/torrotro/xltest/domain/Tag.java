package com.torrotro.xltest.domain;

import com.google.common.base.Strings;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.service.validation.Validator;

/**
 * A tag that events can carry; stored under the tag directory by its tag id.
 */
@Metadata(
        description = "A tag that can be put on events.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class Tag extends BaseConfigurationItem {
    @Property(required = false, description = "Generated id of the tag; also the last segment of its repository id.")
    private String tagId;

    @Property(description = "Title of the tag.")
    private String title;

    public String getTagId() {
        return tagId;
    }

    public void setTagId(String tagId) {
        this.tagId = tagId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * A tag needs a title, and its tag id must be the last segment of its id.
     */
    public void validate() {
        if (Strings.isNullOrEmpty(title)) {
            throw new Validator.ValidationsFailedException(this).add("title is missing or empty");
        }
        if (tagId == null || !tagId.equals(getName())) {
            throw new Validator.ValidationsFailedException(this).add("tagId [%s] does not match the id [%s]", tagId, id);
        }
    }
}
