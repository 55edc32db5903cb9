/*
 * Carries a category's uid and name across an Intent or Bundle by writing them to a Parcel and
 * reading them back in the same order.
 */
package com.lorrabex.scan.mvp.model.entity;

import android.os.Parcel;
import android.os.Parcelable;

/** A project category, handed on to the tags editor. */
public class CategoryEntity implements Parcelable {
    private long uid;
    private String name;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(uid);
        dest.writeString(name);
    }

    public static final Creator<CategoryEntity> CREATOR = new Creator<CategoryEntity>() {
        @Override
        public CategoryEntity createFromParcel(Parcel in) {
            CategoryEntity entity = new CategoryEntity();
            // The reads must follow the order in writeToParcel, uid first and name second, or the
            // fields come back wrong.
            entity.uid = in.readLong();
            entity.name = in.readString();
            return entity;
        }

        @Override
        public CategoryEntity[] newArray(int size) {
            return new CategoryEntity[size];
        }
    };
}
