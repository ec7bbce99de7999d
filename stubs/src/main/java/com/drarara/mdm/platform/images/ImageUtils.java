// Stand-in for the platform's image utilities: an image given as a URL stays as it is; a
// "library/name" image of the repository is served under img/.
package com.drarara.mdm.platform.images;

public final class ImageUtils {
    private ImageUtils() {
    }

    public static String publicImageUrl(String image, ImageRepository repository) {
        if (image.contains(":")) {
            return image;
        }
        final int slash = image.indexOf('/');
        repository.selectImageContent(image.substring(0, slash), image.substring(slash + 1));
        return "img/" + image;
    }
}
