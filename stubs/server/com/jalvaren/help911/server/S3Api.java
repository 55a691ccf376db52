package com.jalvaren.help911.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Replacement for Amazon S3 (the app's photo uploads through the AWS SDK; string s3_endpoint
 * points the client here). Path-style objects: PUT /{bucket}/{key} keeps the object (the SDK's
 * aws-chunked signed body decoded), answering its MD5 as ETag as S3 does; GET /{bucket}/{key}
 * serves it back.
 */
public class S3Api implements HttpHandler {
    /** A kept object: its bytes, content type and canned ACL. */
    public static final class StoredObject {
        public final byte[] data;
        public final String contentType;
        public final String acl;

        StoredObject(byte[] data, String contentType, String acl) {
            this.data = data;
            this.contentType = contentType;
            this.acl = acl;
        }
    }

    /** Kept objects by "bucket/key". */
    public static final Map<String, StoredObject> objects = new ConcurrentHashMap<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.indexOf('/') <= 0) {
            Backend.reply(exchange, 404, "application/xml", "<Error><Code>NoSuchBucket</Code></Error>");
            return;
        }
        // No signature, bucket existence or ownership is checked, and a PUT to any bucket/key
        // succeeds, unlike S3, which answers 403 or NoSuchBucket.
        if ("PUT".equals(exchange.getRequestMethod())) {
            byte[] body;
            try (InputStream in = exchange.getRequestBody()) {
                body = in.readAllBytes();
            }
            String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
            if (sha != null && sha.startsWith("STREAMING-")) {
                // Chunk signatures are skipped unread; S3 verifies each one.
                body = decodeChunks(body);
            }
            objects.put(path, new StoredObject(body, exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestHeaders().getFirst("x-amz-acl")));
            exchange.getResponseHeaders().set("ETag", "\"" + md5(body) + "\"");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        } else if ("GET".equals(exchange.getRequestMethod()) && objects.containsKey(path)) {
            StoredObject object = objects.get(path);
            // GET sends only Content-Type, without the ETag and Last-Modified headers S3 returns,
            // and the kept acl never limits who reads.
            exchange.getResponseHeaders().set("Content-Type", object.contentType);
            exchange.sendResponseHeaders(200, object.data.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(object.data);
            }
        } else {
            Backend.reply(exchange, 404, "application/xml", "<Error><Code>NoSuchKey</Code></Error>");
        }
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a 0-size chunk. */
    private static byte[] decodeChunks(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int pos = 0;
        while (pos < body.length) {
            int lineEnd = indexOfCrlf(body, pos);
            String header = new String(body, pos, lineEnd - pos, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) {
                break;
            }
            out.write(body, lineEnd + 2, size);
            pos = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static int indexOfCrlf(byte[] body, int from) {
        for (int i = from; i + 1 < body.length; i++) {
            if (body[i] == '\r' && body[i + 1] == '\n') {
                return i;
            }
        }
        return body.length;
    }

    private static String md5(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
