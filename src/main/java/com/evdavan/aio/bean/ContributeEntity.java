/*
 * Pairs a title with a list of contribution strings.
 */
package com.evdavan.aio.bean;

import java.util.List;

public class ContributeEntity {

    private String title;

    private List<String> contributes;

    /**
     * Stores the given list itself, not a copy, so later changes made by the caller or through
     * getContributes show up here.
     */
    public ContributeEntity(String title, List<String> contributes) {
        this.title = title;
        this.contributes = contributes;
    }

    public List<String> getContributes() {
        return contributes;
    }

    public String getTitle() {
        return title;
    }

    public void setContributes(List<String> contributes) {
        this.contributes = contributes;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
