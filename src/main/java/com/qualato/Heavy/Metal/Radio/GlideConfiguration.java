package com.qualato.Heavy.Metal.Radio;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(final GlideBuilder builder)
    {
        // Images are decoded as 32-bit ARGB_8888, keeping full colour and alpha at four bytes per
        // pixel.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }
}
