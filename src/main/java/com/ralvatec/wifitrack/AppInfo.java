/*
 * Holds one application's display title, icon and ApplicationInfo in public fields, so the three
 * values can be passed around together as a single object.
 */
package com.ralvatec.wifitrack;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;

public class AppInfo {



    public String title;
    public Drawable icon;
    public ApplicationInfo appInfo;


    public AppInfo(String title, Drawable icon,ApplicationInfo appInfo) {
        this.title = title;
        this.icon = icon;
        this.appInfo=appInfo;

    }

    public Drawable getIcon() {
        return icon;
    }

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public String getTitle() {
        return title;
    }

}
