package com.brireto

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * Boilerplate Glide help
 */
@GlideModule
class BriretoGlide : AppGlideModule()
