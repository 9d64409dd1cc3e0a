/*
 * Glide module that asks Glide to prefer ARGB_8888 when decoding images, adding no extra
 * components.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {

    @Override
    public final void applyOptions(final Context context, final GlideBuilder builder)
    {
        // ARGB_8888 keeps an alpha channel and full colour depth, at four bytes per pixel.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public final void registerComponents(final Context context, final Glide glide)
    {
    }
}
