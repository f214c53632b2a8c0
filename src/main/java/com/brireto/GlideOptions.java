package com.brireto;

import com.bumptech.glide.request.RequestOptions;

/**
 * The default options type that {@link GlideRequests} keeps.
 */
public final class GlideOptions extends RequestOptions {
}
