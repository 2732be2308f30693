/*
 * Sets Glide's global options when Glide builds its instance, asking decoders to prefer ARGB_8888
 * bitmaps, at four bytes per pixel, over lower-memory formats; no components are registered.
 */
package com.mivorio.dev662530.app757573;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // ARGB_8888 quality (higher default)
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
