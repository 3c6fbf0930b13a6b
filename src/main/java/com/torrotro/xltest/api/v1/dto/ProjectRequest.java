package com.torrotro.xltest.api.v1.dto;

/**
 * Body of a create or update project call: only the title is taken, the id is generated.
 */
public class ProjectRequest {
    /**
     * Stays null when the posted body has no title; nothing here checks it.
     */
    String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
