/*
 * Looks up resource ids by name at run time through Resources.getIdentifier, with each method
 * fixing one resource type and searching the given context's own package name. This lets code
 * reach layouts, views, drawables, strings and other resources without compile-time R fields.
 * getIdentifier returns 0 when no resource with that name and type exists in that package, so a 0
 * result means the name was not found.
 */
package com.cysavik.wansdk.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public class ResourceUtils {

    public static int getLayoutId(Context context, String name) throws IllegalArgumentException {
        // The lookup uses context.getPackageName(), so the resource has to be packaged under the
        // app's package, not a library's.
        return context.getResources().getIdentifier(name, "layout",
                context.getPackageName());
    }

    public static int getId(Context context, String name) throws IllegalArgumentException {
        return context.getResources().getIdentifier(name, "id",
                context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) throws IllegalArgumentException {
        return context.getResources().getIdentifier(name, "drawable",
                context.getPackageName());
    }

    public static int getStyleId(Context context, String name) throws IllegalArgumentException {
        return context.getResources().getIdentifier(name, "style",
                context.getPackageName());
    }

    /**
     * Same lookup with the "styleable" type.
     */
    public static int getStyleableId(Context context, String name) throws IllegalArgumentException {
        return context.getResources().getIdentifier(name, "styleable",
                context.getPackageName());
    }

    public static int getStringId(Context context, String name) throws IllegalArgumentException {
        return context.getResources().getIdentifier(name, "string",
                context.getPackageName());
    }

    public static int getColorId(Context context, String name) throws IllegalArgumentException {
        return context.getResources().getIdentifier(name, "color",
                context.getPackageName());
    }

    public static int getDimenId(Context context, String name) throws IllegalArgumentException {
        return context.getResources().getIdentifier(name, "dimen",
                context.getPackageName());
    }

    /**
     * Does the same lookup for "anim" resources; unlike the others, it does not declare
     * IllegalArgumentException, though the lookup is the same.
     */
    public static int getAnimId(Context context, String resName) {
        return context.getResources().getIdentifier(resName, "anim",
                context.getPackageName());
    }

    /**
     * The result is cast to T unchecked, so asking for the wrong view type fails with
     * ClassCastException where the caller assigns it. An unknown name passes id 0 to findViewById.
     */
    public static <T extends View> T findView(Activity activity, String resName) {
        return activity.findViewById(getId(activity, resName));
    }
}
