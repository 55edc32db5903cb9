/*
 * Gson fills name and selected from the reply; only selected can be read through a getter.
 */
package com.lorrabex.scan.retrofit.response;

/** A tag of a category; selected when the project carries it. */
public class TagBean {
    private String name;
    private boolean selected;

    public boolean isSelected() {
        return selected;
    }
}
