package com.jalvaren.help911.media;

/**
 * Exception to be thrown when SD card is not mounted
 */

public class SdCardNotMountedException extends Exception {
    /**
     * Fixed so the serialized form stays stable across recompiles.
     */
    private static final long serialVersionUID = -1887189082630816178L;
}
