/*
 * Thin Picasso wrappers that load a URL into an ImageView with a named drawable placeholder, or
 * with none.
 */
package com.cysavik.wansdk.network;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.cysavik.wansdk.utils.ResourceUtils;

public class ImageLoader {

    /**
     * Uses the default placeholder. An empty URL returns early and leaves the view as it was.
     */
    public static void load(Context context, String url, ImageView imageView) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        load(context, url, imageView, "wan_icon_image_placeholder");
    }


    /**
     * The placeholder is a drawable name, resolved through ResourceUtils on each call.
     */
    public static void load(Context context, String url, ImageView imageView, String placeholder) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Picasso.with(context)
                .load(url)
                .placeholder(ResourceUtils.getDrawableId(context, placeholder))
                .into(imageView);
    }


    public static void loadWithoutPlaceholder(Context context, String url, ImageView imageView) {
        Picasso.with(context)
                .load(url)
                .into(imageView);
    }

}
