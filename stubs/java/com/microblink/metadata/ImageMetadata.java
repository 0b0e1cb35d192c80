// Stand-in for the barcode scanner SDK (com.microblink), which no registry serves: only the
// members that this SDK calls, so that the project builds and its barcode screen runs.
package com.microblink.metadata;

import com.microblink.image.Image;

public class ImageMetadata extends Metadata {
    private final Image image;

    public ImageMetadata(Image image) {
        this.image = image;
    }

    public Image getImage() {
        return image;
    }
}
