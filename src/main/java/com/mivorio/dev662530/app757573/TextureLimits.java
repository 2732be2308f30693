package com.mivorio.dev662530.app757573;

/**
 * The largest bitmap a hardware accelerated canvas accepts, as recorded by
 * MaxTextureSizeLinearLayout on its first draw.
 */
final class TextureLimits {
    static int maxBitmapWidth;
    static int maxBitmapHeight;
}
