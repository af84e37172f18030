/*
 * Process-wide static values read without an instance; callers must treat 0 as unknown.
 */
package com.mivorio.dev640835.app671516;

/**
 * The largest bitmap the hardware canvas can draw, as MaxTextureSizeLinearLayout records it on its
 * first hardware-accelerated draw. Both stay 0 until then.
 */
public class TextureLimits {
    public static int maxBitmapWidth;
    public static int maxBitmapHeight;
}
