/*
 * Adds the JSON list of tags to the parcelable category; writeToParcel in the parent does not
 * include the tags.
 */
package com.lorrabex.scan.retrofit.response;

import com.lorrabex.scan.mvp.model.entity.CategoryEntity;

import java.util.List;

/** A category as the backend returns it, with its tags. */
public class CategoryBean extends CategoryEntity {
    private List<TagBean> tags;

    public List<TagBean> getTags() {
        return tags;
    }
}
