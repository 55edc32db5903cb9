/*
 * Gson fills this bean from the express reply. As a Parcelable it writes the type, the logo url
 * and the nested WxStoreBean, in that order, and reads them back in the same order.
 */
package com.lorrabex.scan.retrofit.response;

import android.os.Parcel;
import android.os.Parcelable;

/** A project's city express: its type, QR image and mini program. It travels to the express editor. */
public class WorkExpressBean implements Parcelable {
    private int expressType;
    private String expressLogoUrl;
    /**
     * May be null; writeParcelable and readParcelable both carry a null value through the parcel.
     */
    private WxStoreBean wxStore;

    public int getExpressType() {
        return expressType;
    }

    public void setExpressType(int expressType) {
        this.expressType = expressType;
    }

    public String getExpressLogoUrl() {
        return expressLogoUrl;
    }

    public void setExpressLogoUrl(String expressLogoUrl) {
        this.expressLogoUrl = expressLogoUrl;
    }

    public WxStoreBean getWxStore() {
        return wxStore;
    }

    public void setWxStore(WxStoreBean wxStore) {
        this.wxStore = wxStore;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel exactly: an int, then a string, then the nested
        // parcelable.
        dest.writeInt(expressType);
        dest.writeString(expressLogoUrl);
        dest.writeParcelable(wxStore, flags);
    }

    public static final Creator<WorkExpressBean> CREATOR = new Creator<WorkExpressBean>() {
        @Override
        public WorkExpressBean createFromParcel(Parcel in) {
            WorkExpressBean bean = new WorkExpressBean();
            bean.expressType = in.readInt();
            bean.expressLogoUrl = in.readString();
            // WxStoreBean's class loader is passed so that its CREATOR can be found when the
            // nested object is read.
            bean.wxStore = in.readParcelable(WxStoreBean.class.getClassLoader());
            return bean;
        }

        @Override
        public WorkExpressBean[] newArray(int size) {
            return new WorkExpressBean[size];
        }
    };
}
