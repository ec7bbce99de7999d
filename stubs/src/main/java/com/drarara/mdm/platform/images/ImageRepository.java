// Stand-in for the platform's image repository: images are class path resources under images/,
// one folder a library.
package com.drarara.mdm.platform.images;

import java.io.IOException;
import java.io.InputStream;

public class ImageRepository {
    public byte[] selectImageContent(String library, String name) {
        try (InputStream in = ImageRepository.class.getClassLoader().getResourceAsStream("images/" + library + "/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("No image " + library + "/" + name);
            }
            return in.readAllBytes();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
