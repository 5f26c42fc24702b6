package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for a shrunk library name that no served package has: a Glide module, which applies its
 * settings to the options it is given.
 */
public interface a {
    void a(f_2 options);
}
