package com.mivorio.dev627071.app635327;

/**
 * The largest bitmap the hardware canvas accepts, recorded by MaxTextureSizeLinearLayout on its first
 * hardware-accelerated draw; 0 until then.
 */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;

    private TextureLimits() {
    }
}
