/*
 * Holds the three strings of a mini program link. They are set only through the constructor and
 * are parcelled in field order.
 */
package com.lorrabex.scan.retrofit.response;

import android.os.Parcel;
import android.os.Parcelable;

/** The mini program that the city express links to. */
public class WxStoreBean implements Parcelable {
    private String appId;
    private String originId;
    private String path;

    public WxStoreBean(String appId, String originId, String path) {
        this.appId = appId;
        this.originId = originId;
        this.path = path;
    }

    public String getAppId() {
        return appId;
    }

    public String getOriginId() {
        return originId;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appId);
        dest.writeString(originId);
        dest.writeString(path);
    }

    public static final Creator<WxStoreBean> CREATOR = new Creator<WxStoreBean>() {
        @Override
        public WxStoreBean createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the three reads fill appId, originId and
            // path in the same order writeToParcel wrote them.
            return new WxStoreBean(in.readString(), in.readString(), in.readString());
        }

        @Override
        public WxStoreBean[] newArray(int size) {
            return new WxStoreBean[size];
        }
    };
}
