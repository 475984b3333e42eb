/*
 * Owns the one Volley request queue that all SDK requests share. The single instance is built when
 * the class initializes and reads IMSSdk.context and IMSSdk.protocol at that moment, so
 * IMSSdk.init must have run first. For https the queue uses a HurlStack subclass whose socket
 * factory accepts only servers whose certificate chain leads to the CA given to init; for http it
 * uses Volley's default stack.
 */
package cn.com.brivotia.mobile.android.net;

import android.content.Context;
import android.util.Base64;

import cn.com.brivotia.mobile.android.IMSSdk;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public class RequestManager {

    private RequestQueue requestQueue;

    private static RequestManager instance = new RequestManager();

    private RequestManager(){
        this.requestQueue = createRequestQueue(IMSSdk.context);
    }

    public static RequestManager getInstance(){
        if(instance == null){
            instance = new RequestManager();
        }
        return instance;
    }

    private static RequestQueue createRequestQueue(Context context) {
        // The protocol is compared with the literal that IMSSdk.init sets; https implies a
        // non-empty CA, so the Base64 decode below has input.
        if("https".equals(IMSSdk.protocol)){
            return Volley.newRequestQueue(context, new TrustedHurlStack(null, createSslSocketFactory()));
        } else {
            return Volley.newRequestQueue(context);
        }
    }

    // trusts only the CA certificate handed to IMSSdk.init
    private static SSLSocketFactory createSslSocketFactory(){
        SSLSocketFactory sslSocketFactory = null;
        try{
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with null creates an empty store, so the CA added next is its only entry.
            keyStore.load(null);
            keyStore.setCertificateEntry("CACert", CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(Base64.decode(IMSSdk.caCertificate, Base64.DEFAULT))));
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance("X509");
            trustManagerFactory.init(keyStore);
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // No key managers are given, so no client certificate is presented, and null
            // randomness selects the default source.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            sslSocketFactory = sslContext.getSocketFactory();
        } catch (CertificateException | NoSuchAlgorithmException | IOException | KeyManagementException e) {
            // without its CA the SDK sends nothing, rather than trust any other
            throw new IllegalStateException(e);
        } catch (KeyStoreException e) {
            // KeyStoreException is treated the same way, so any failure here surfaces when the
            // singleton is built.
            throw new IllegalStateException(e);
        }
        return sslSocketFactory;
    }

    private static class TrustedHurlStack extends HurlStack {

        TrustedHurlStack(HurlStack.UrlRewriter urlRewriter, SSLSocketFactory sslSocketFactory){
            super(urlRewriter, sslSocketFactory);
        }

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            // The cast holds because this stack is installed only for https; HurlStack applies the
            // socket factory given to its constructor to the connection returned here.
            HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
            httpsURLConnection.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            return httpsURLConnection;
        }
    }

    /**
     * Volley runs the request on its network threads and later calls the request's listeners.
     */
    public void addToRequestQueue(Request request){
        this.requestQueue.add(request);
    }
}
