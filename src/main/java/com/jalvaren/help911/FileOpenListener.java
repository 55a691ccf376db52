/*
 * Callbacks telling whether a file loaded or failed to open.
 */
package com.jalvaren.help911;

public interface FileOpenListener {
    void onLoaded();
    void onFileOpenError();
}
