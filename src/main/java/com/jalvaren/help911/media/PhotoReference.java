/*
 * Describes a photo on disk by its image path, optional thumbnail path and orientation, together
 * with status flags, and is Serializable so it can be passed around or stored. Each path is paired
 * with a File built from it. The getters rebuild a missing File from its path, so a File is
 * available whenever its path is set.
 */
package com.jalvaren.help911.media;

import java.io.File;
import java.io.Serializable;

public final class PhotoReference implements Serializable {

    private static final long serialVersionUID = -7432924783101077816L;

    private String imageFilePath;
    private String thumbFilePath;
    private String orientation;
    /**
     * Defaults: not temporary, needs transformation before publishing, and valid.
     */
    private boolean temporary = false;
    private boolean needTransformationBeforePublish = true;
    private boolean valid = true;
    private File imageFile;
    private File thumbFile;


    /**
     * Stores the file and the path exactly as given, without checking that they match; the
     * File-only constructor passes the file's own path.
     */
    public PhotoReference(final File imageFile, final String imageFilePath)
    {
        this.imageFile = imageFile;
        this.imageFilePath = imageFilePath;
    }

    public PhotoReference(String imageFilePath, String thumbFilePath, String orientation){
        setImageFilePath(imageFilePath);
        setThumbFilePath(thumbFilePath);
        this.orientation = orientation;
    }

    /**
     * Leaves the orientation null.
     */
    public PhotoReference(String imageFilePath, String thumbFilePath){
        this(imageFilePath,thumbFilePath, null);
    }


    public boolean isTemporary() {
        return temporary;
    }

    public void setTemporary(boolean temporary) {
        this.temporary = temporary;
    }

    public PhotoReference(final File imageFile) {
        this(imageFile, imageFile.getPath());
    }


    public String getImageFilePath() {
        return imageFilePath;
    }

    public String getThumbFilePath() {
        return thumbFilePath;
    }

    /**
     * Setting a path also replaces the matching File, and a null path clears it.
     */
    public void setImageFilePath(String imageFilePath) {
        this.imageFilePath = imageFilePath;
        this.imageFile = imageFilePath == null ? null : new File(imageFilePath);
    }

    public void setThumbFilePath(String thumbFilePath) {
        this.thumbFilePath = thumbFilePath;
        this.thumbFile = thumbFilePath == null ? null: new File(thumbFilePath);
    }

    public File getImageFile() {
        if (imageFile == null && imageFilePath != null) {
            setImageFilePath(imageFilePath);
        }
        return imageFile;
    }

    public File getThumbFile() {
        if (thumbFile == null && thumbFilePath != null) {
            setThumbFilePath(thumbFilePath);
        }
        return thumbFile;
    }

    /**
     * False when no image path is set, otherwise true only if the file exists on disk at the time
     * of the call.
     */
    public boolean checkPhotoExists() {
        return getImageFile() != null && this.imageFile.exists();
    }

    /**
     * Compares image paths only; a null argument or a missing path on this object returns false.
     */
    public boolean isSamePictureAs(PhotoReference value) {
        if (value == null) {
            return false;
        }
        return imageFilePath != null && imageFilePath.equals(value.getImageFilePath());
    }

    public String getOrientation() {
        return orientation;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public boolean isNeedTransformationBeforePublish() {
        return needTransformationBeforePublish;
    }

    public void setNeedTransformationBeforePublish(boolean needTransformationBeforePublish) {
        this.needTransformationBeforePublish = needTransformationBeforePublish;
    }
}
