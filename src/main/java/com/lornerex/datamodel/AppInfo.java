/*
 * Carries an app's label and package name across a Parcel. writeToParcel writes name then
 * packageName, and the Parcel constructor reads them back in that same order, so changing one side
 * alone would swap the two fields. CREATOR is what Android uses to rebuild single instances and
 * arrays.
 */
package com.lornerex.datamodel;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A launchable app, handed from AllAppActivity to the service as "add_app_key".
 */
public class AppInfo implements Parcelable {
    private final String name;
    private final String packageName;

    public AppInfo(String name, String packageName) {
        this.name = name;
        this.packageName = packageName;
    }

    protected AppInfo(Parcel in) {
        name = in.readString();
        packageName = in.readString();
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(packageName);
    }
}
