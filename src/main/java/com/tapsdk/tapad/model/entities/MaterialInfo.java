/*
 * Copies an ad's creative: title, description, images, material type and video URL.
 */
package com.tapsdk.tapad.model.entities;

import java.util.ArrayList;
import java.util.List;

public class MaterialInfo {
    public final String title;
    public final String description;
    public final List<ImageInfo> imageInfoList = new ArrayList<>();
    public final int materialType;
    public final String videoUrl;

    public MaterialInfo(TapAdResp.MaterialInfo material) {
        title = material.getTitle();
        description = material.getDescription();
        // Images are wrapped in order, so an empty server list gives an empty, non-null
        // imageInfoList.
        for (TapAdResp.ImageInfo image : material.getImagesList()) {
            imageInfoList.add(new ImageInfo(image));
        }
        materialType = material.getMaterialType();
        videoUrl = material.getVideoUrl();
    }
}
