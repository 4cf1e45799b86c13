/*
 * Holds one image URL copied from the server message.
 */
package com.tapsdk.tapad.model.entities;

public class ImageInfo {
    public final String imageUrl;

    public ImageInfo(TapAdResp.ImageInfo image) {
        imageUrl = image.getImageUrl();
    }
}
