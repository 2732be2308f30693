package com.mivorio.dev662530.app757573;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    /**
     * Sets only the decode format; every other builder setting is left unchanged.
     */
    @Override
    public final void a(f_2 builder) {
        // ARGB_8888 quality (higher default)
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
