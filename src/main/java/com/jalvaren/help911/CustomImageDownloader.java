package com.jalvaren.help911;

import android.content.Context;

import com.jalvaren.help911.core.R;
import com.jalvaren.help911.util.IOUtils;
import com.jalvaren.help911.util.Logger;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * Image downloader whose HTTPS connections trust the certificates of the key store in raw/mystore.
 * The store is read once, without a password (certificates need none); if it cannot be read, the
 * platform's default trust stays in place.
 */
public class CustomImageDownloader extends BaseImageDownloader {

    private SSLSocketFactory sslSocketFactory;
    private boolean storeRead;

    public CustomImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        HttpURLConnection connection = super.createConnection(url, extra);
        if (connection instanceof HttpsURLConnection) {
            SSLSocketFactory factory = getSslSocketFactory();
            if (factory != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
            }
        }
        return connection;
    }

    private synchronized SSLSocketFactory getSslSocketFactory() {
        if (!storeRead) {
            storeRead = true;
            InputStream store = null;
            try {
                store = context.getResources().openRawResource(R.raw.mystore);
                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(store, null);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(keyStore);
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (Exception e) {
                Logger.w(e, "Could not read raw/mystore, default trust is used");
            } finally {
                IOUtils.closeQuietly(store);
            }
        }
        return sslSocketFactory;
    }
}
