package com.jalvaren.help911;

import android.content.Context;

import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

/**
 * The image downloader Universal Image Loader is set up with (Help911Application). raw/mystore, a
 * key store the name suggests it once trusted, is not part of this tree, so connections keep the
 * platform's trust.
 */
public class CustomImageDownloader extends BaseImageDownloader {

    public CustomImageDownloader(Context context) {
        super(context);
    }
}
