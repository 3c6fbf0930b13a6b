/*
 * Configuration item that groups test specifications under a title, which defaults to the empty
 * string. Both factories create instances through the descriptor of the synthetic project type:
 * one takes a given id, the other takes an id generated by Synthetic. A shared static comparator
 * orders projects for display by title.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.Synthetic;

import java.util.Comparator;

@Metadata(
        description = "A project is a group of test specifications that belong to the same team or product.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        versioned = false
)
public class Project extends BaseConfigurationItem {
    @Property(description = "Title of the project.")
    private String title = "";

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public static Project newProject(String id) {
        return Type.valueOf(Synthetic.PROJECT.name)
                .getDescriptor()
                .newInstance(id);
    }

    public static Project newProject() {
        return Type.valueOf(Synthetic.PROJECT.name)
                .getDescriptor()
                .newInstance(Synthetic.createNewProjectId());
    }

    @Override
    public String toString() {
        // Shows only the title, not the id.
        return MoreObjects.toStringHelper(this).add("title", title).toString();
    }

    /**
     * Orders by title first and breaks ties by id. For example, two projects both titled 'Web'
     * still sort in a fixed order, decided by their ids.
     */
    public static final Comparator<Project> titleComparator = new Comparator<Project>() {
        @Override
        public int compare(Project o1, Project o2) {
            return ComparisonChain.start().compare(o1.title, o2.title).compare(o1.id, o2.id).result();
        }
    };
}
