package net.mivorio.dev622020.app687577;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
  @Override
  public final void a(f_2 builder) {
    // Asks for the PREFER_ARGB_8888 decode format, which keeps alpha at four bytes per pixel.
    builder.g = DecodeFormat.PREFER_ARGB_8888;
  }
}
