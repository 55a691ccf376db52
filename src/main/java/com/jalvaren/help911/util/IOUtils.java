package com.jalvaren.help911.util;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: read a stream fully, copy it, and close without throwing.
 */
public class IOUtils {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Closes the given stream or reader; null is allowed and close errors are ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /**
     * Copies everything from input to output and returns the number of bytes copied. Neither
     * stream is closed.
     */
    public static long copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int n;
        while ((n = input.read(buffer)) != -1) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    public static byte[] toByteArray(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        copy(input, output);
        return output.toByteArray();
    }

    /**
     * Reads the whole stream as UTF-8 text.
     */
    public static String toString(InputStream input) throws IOException {
        return new String(toByteArray(input), Constants.CHAR_ENCODING_UTF8);
    }
}
