/*
 * Sends HTTP requests for the app and reports the results through a Handler.Callback. One static
 * Volley RequestQueue and ImageLoader are shared by every instance. getInstance rebuilds the
 * wrapper whenever the context changes, which also replaces the static appContext used for dialogs
 * and toasts. post and get enqueue Volley requests whose listeners turn a response into a message
 * with what 888 and a failure into one with what 999. download streams a file on an AsyncTask into
 * the public Downloads folder and reports through the same callback.
 */
package cn.com.brivotia.mobilecert.model.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.util.LruCache;
import android.util.Base64;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import cn.com.brivotia.mobilecert.common.Dialogs;
import cn.com.brivotia.mobilecert.custom.ParamsRequest;
import cn.com.brivotia.mobilecert.model.RequestSender;

public class VolleyRequester implements RequestSender {

    /**
     * Set by every constructor call; onPostExecute of a download reads it when the download ends,
     * so its toast uses whatever context is current then.
     */
    private static Context appContext;

    private static VolleyRequester instance;

    private static RequestQueue requestQueue;
    private static ImageLoader imageLoader;

    private VolleyRequester(Context context) {
        appContext = context;
    }

    public static VolleyRequester getInstance(Context context) {
        // A new wrapper is made when any piece is missing or a different context is passed. For
        // example, calling with Activity A and then with Activity B gives a new instance bound to
        // B, while the queue and image loader made for A stay in use.
        if (instance == null || VolleyRequester.appContext == null || VolleyRequester.appContext != context || requestQueue == null || imageLoader == null) {
            instance = new VolleyRequester(context);
            // one queue, with its threads, serves every screen
            if (requestQueue == null || imageLoader == null) {
                requestQueue = createRequestQueue(context);
                imageLoader = new ImageLoader(requestQueue, new BitmapCache());
            }
        }
        return instance;
    }

    private static RequestQueue createRequestQueue(Context context) {
        RequestQueue queue;
        if ("https".equals("http")) {
            queue = Volley.newRequestQueue(context, new SslHurlStack(null, createSslSocketFactory(context)));
        } else {
            queue = Volley.newRequestQueue(context);
        }
        return queue;
    }

    // Trusts only the bundled root CA certificate.
    private static SSLSocketFactory createSslSocketFactory(Context context) {
        SSLSocketFactory sslSocketFactory = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream initializes an empty keystore, which must happen before
            // any entry can be set.
            trustStore.load(null);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            Certificate x509 = certificateFactory.generateCertificate(new ByteArrayInputStream(Base64.decode("MIICMjCCAZugAwIBAgIERjIAATANBgkqhkiG9w0BAQUFADAjMRAwDgYDVQQKEwdpbmZvc2VjMQ8wDQYDVQQDEwZyb290Y2EwHhcNMTUxMTEwMDkzMTI3WhcNMjUxMTEwMDkzMTI3WjAjMRAwDgYDVQQKEwdpbmZvc2VjMQ8wDQYDVQQDEwZyb290Y2EwgZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAMW2RX6rD+LwXM54zUldifcuWUMqdP6uQ1cQSbTGgcC5SLU6dGk+F3cWtJw00ypiB/XRPsLynxMCXU23TecorxHIXUL4XsrIhktFuAcaTG+4x5CJH48/bzTeIBmjcDy+k/RS+flkRsUq0v7CiD+NGG7xSl4u+dpwQcjoZ78c/uEdAgMBAAGjczBxMBEGCWCGSAGG+EIBAQQEAwIABzAfBgNVHSMEGDAWgBRKs3hl7sLhVVQnWUL2st3aehC2yTAPBgNVHRMBAf8EBTADAQH/MAsGA1UdDwQEAwIB/jAdBgNVHQ4EFgQUSrN4Ze7C4VVUJ1lC9rLd2noQtskwDQYJKoZIhvcNAQEFBQADgYEAYi/dPp3jPPzm4qxJZCzo8JlTcpi+eTDOeguyTsCGKkspUgbPpSoyqqnzURMP4lK8YN4eQKwkHHWrHm7M/VtQ+VdM2REdPmeLFXJ2oQTVzqfPdArlDUS/mWdpCwCySNDFqTcnPrfOv0iB8TBAlFtNxZj5LbWJdWuWec9SDP3vxrY=", Base64.DEFAULT)));
            trustStore.setCertificateEntry("CACert", x509);
            TrustManagerFactory trustFactory = TrustManagerFactory.getInstance("X509");
            trustFactory.init(trustStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered, and null randomness leaves
            // the default source in place.
            sslContext.init(null, trustFactory.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
        // Any exception along the way is printed, and the caller then receives null.
        return sslSocketFactory;
    }

    /**
     * Opens each connection as an HttpsURLConnection and sets the platform's default hostname
     * verifier on it; HurlStack itself applies the socket factory passed to the constructor.
     */
    private static class SslHurlStack extends HurlStack {
        public SslHurlStack(HurlStack.UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory) {
            super(urlRewriter, sslSocketFactory);
        }

        @Override
        protected HttpURLConnection createConnection(URL url) {
            HttpsURLConnection urlConnection = null;

            try {
                // The cast needs an https URL; a plain http connection would raise
                // ClassCastException.
                urlConnection = (HttpsURLConnection) url.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            urlConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

            return urlConnection;
        }
    }

    @Override
    public void download(String url, final Handler.Callback callback) {

        final String fileName = url.substring(url.lastIndexOf("/") + 1);

        AsyncTask<String, Integer, File> downloader = new AsyncTask<String, Integer, File>() {
            ProgressDialog pd;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // A progress dialog needs an Activity window, so other contexts get a toast
                // instead; the dialog is not cancelable, so the user waits until onPostExecute
                // dismisses it.
                if (appContext instanceof Activity) {
                    pd = new ProgressDialog(appContext);
                    pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    pd.setCancelable(false);
                    pd.show();
                } else {
                    Dialogs.showToastText(appContext, "文件:" + fileName + "加入下载队列!");
                }
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                super.onProgressUpdate(values);
                if (pd != null) {
                    // values[0] is the percentage published from doInBackground.
                    pd.setProgress(values[0]);
                }
            }

            @Override
            protected File doInBackground(String... params) {
                try {
                    URL url = new URL(params[0]);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    // The connect timeout is 5000 ms; a non-200 status returns null, which
                    // onPostExecute reports as a failed download.
                    conn.setConnectTimeout(5000);
                    conn.setRequestMethod("GET");
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    // getContentLength returns -1 when the server sends no length.
                    int length = conn.getContentLength();
                    File outFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                    // An existing file with the same name is reused and then truncated by
                    // FileOutputStream, so a repeated download overwrites it.
                    if (!outFile.exists()) {
                        if (!outFile.createNewFile()) {
                            return null;
                        }
                    }


                    try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
                         BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(outFile))) {
                        byte[] buffer = new byte[2048];
                        int len;
                        int total = 0;
                        while ((len = in.read(buffer)) != -1) {
                            out.write(buffer, 0, len);
                            total = total + len;
                            // without a content length there is no share to show
                            if (length > 0) {
                                // Percent of bytes done, e.g. 1024 of 4096 bytes gives 0.25 * 100
                                // = 25; the float division keeps integer division from rounding
                                // every step to 0.
                                publishProgress((int) ((total / (float) length) * 100));
                            }
                        }
                        out.flush();
                    }
                    // try-with-resources closes both streams before the file is returned, so the
                    // output is complete on disk.
                    return outFile;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                super.onPostExecute(file);
                if (pd != null && pd.isShowing()) {
                    pd.dismiss();
                    pd = null;
                }
                // A failure only shows a toast; the callback runs only on success, with what 888
                // and the File as obj.
                if (file == null) {
                    Dialogs.showToastText(appContext, "文件:" + fileName + "下载失败!");
                } else {
                    Dialogs.showToastText(appContext, "文件:" + fileName + "已经下载成功!");
                    Message message = Message.obtain();
                    message.what = 888;
                    message.obj = file;
                    callback.handleMessage(message);
                }
            }
        };
        downloader.execute(url);
    }

    @Override
    public void post(String url, Map<String, String> params, Handler.Callback callback) {
        // ParamsRequest carries the form params, and both listeners forward to the same callback
        // on the thread where Volley delivers results, the main thread by default.
        ParamsRequest request = new ParamsRequest(Request.Method.POST, url, params, new ResponseListener<>(callback), new ErrorListener(callback));
        requestQueue.add(request);
    }

    public void get(String url, Map<String, String> params, Handler.Callback callback) {
        // Issues a plain string GET through the shared queue and reports the result the same way
        // post does.
        StringRequest request = new StringRequest(Request.Method.GET, url, new ResponseListener<>(callback), new ErrorListener(callback));
        requestQueue.add(request);

    }


    /**
     * Wraps any response object in a message with what 888 and calls the callback directly rather
     * than posting the message to a Handler.
     */
    private final class ResponseListener<T> implements Response.Listener<T> {

        private Handler.Callback callback;

        public ResponseListener(Handler.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onResponse(T response) {
            Message message = Message.obtain();
            message.what = 888;
            message.obj = response;
            callback.handleMessage(message);
        }
    }

    /**
     * The failure message carries what 999, arg1 666 and the VolleyError as obj, so callers tell
     * failure from success by what.
     */
    private final class ErrorListener implements Response.ErrorListener {

        private Handler.Callback callback;

        public ErrorListener(Handler.Callback callback) {
            this.callback = callback;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Message message = Message.obtain();
            message.what = 999;
            message.arg1 = 666;
            message.obj = error;
            callback.handleMessage(message);
        }
    }

    public static class BitmapCache implements ImageLoader.ImageCache {
        private LruCache<String, Bitmap> mCache;

        public BitmapCache() {
            // Caps the cache at 10 MiB, since sizeOf counts entries in bytes. For example, a 100
            // by 100 ARGB_8888 bitmap has 400 row bytes and counts as 40,000, so about 262 of them
            // fit before the least recently used one is evicted.
            int maxSize = 10 * 1024 * 1024;
            mCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    return bitmap.getRowBytes() * bitmap.getHeight();
                }
            };
        }

        @Override
        public Bitmap getBitmap(String url) {
            // A miss returns null, and ImageLoader then fetches the image from the network.
            return mCache.get(url);
        }

        @Override
        public void putBitmap(String url, Bitmap bitmap) {
            mCache.put(url, bitmap);
        }

    }


}
