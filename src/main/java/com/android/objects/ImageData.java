package com.android.objects;

import java.io.Serializable;

/**
 * One image. id, name and image come from the server's image list ("image" is the path under
 * "image/", e.g. "1/img_01.jpg"); sdcardPath is set only for images saved in the picture folder.
 */
public class ImageData implements Serializable {

    public String id;
    public String name;
    public String image;
    public String sdcardPath;
}
