/*
 * Gson fills these fields from the edit-info reply. After parsing, only desc, bgmName, contact and
 * tags can be changed, through their setters.
 */
package com.lorrabex.scan.retrofit.response;

import java.util.List;

/** One project's editable attributes as the backend returns them. */
public class ProjectEditInfoBean {
    private long uid;
    private String modelName;
    private String desc;
    private String poiName;
    /**
     * latitude and longitude are primitives, so a value missing from the reply reads as 0.0.
     */
    private double latitude;
    private double longitude;
    private String link;
    private String coverUrl;
    /**
     * The cover size is boxed, so null means the reply carried no size; it can go straight into
     * the picture editor's extras.
     */
    private Integer coverWidth;
    private Integer coverHeight;
    private String apartmentLogoUrl;
    private String businessLogoUrl;
    private String bgmName;
    private String contact;
    /**
     * Stays null when the reply has no tags.
     */
    private List<String> tags;

    public long getUid() {
        return uid;
    }

    public String getModelName() {
        return modelName;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getPoiName() {
        return poiName;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getLink() {
        return link;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public Integer getCoverWidth() {
        return coverWidth;
    }

    public Integer getCoverHeight() {
        return coverHeight;
    }

    public String getApartmentLogoUrl() {
        return apartmentLogoUrl;
    }

    public String getBusinessLogoUrl() {
        return businessLogoUrl;
    }

    public String getBgmName() {
        return bgmName;
    }

    public void setBgmName(String bgmName) {
        this.bgmName = bgmName;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
