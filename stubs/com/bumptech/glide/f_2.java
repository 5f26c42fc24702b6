package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for a shrunk library name that no served package has: the options a Glide module sets.
 * g is the bitmap decode format, Glide 3.7.0's own DecodeFormat.
 */
public class f_2 {
    public DecodeFormat g = DecodeFormat.DEFAULT;
}
