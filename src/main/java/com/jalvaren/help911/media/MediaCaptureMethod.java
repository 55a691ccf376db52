/*
 * Names the two ways to get media: recording it or picking it from the gallery.
 */
package com.jalvaren.help911.media;

public enum MediaCaptureMethod {
    Record,
    Gallery
}
