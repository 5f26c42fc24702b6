package com.mivorio.dev627071.app635327;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Sets only the decode format on the options passed in; nothing else changes.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 options) {
        // Prefer full quality bitmaps (4 bytes per pixel)
        options.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
