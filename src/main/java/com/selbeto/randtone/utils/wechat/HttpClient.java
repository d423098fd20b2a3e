/*
 * Holds one shared OkHttp client with fixed timeouts, created lazily on first use. It posts
 * form-encoded parameters asynchronously and passes OkHttp's failure and response callbacks
 * straight to a caller's HttpCallback. It can also build a TLS socket factory whose trust manager
 * leaves every certificate check to the platform's default X509 trust manager. The shared client
 * is built without that factory.
 */
package com.selbeto.randtone.utils.wechat;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpClient {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static HttpClient instance;
    private OkHttpClient client;
    /**
     * A zero-length array that serves only as the monitor for creating the instance.
     */
    private static final byte[] lock = new byte[0];

    private HttpClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Read timeout 20 s, connect 6 s, write 60 s. A call that exceeds one of them reaches
        // onFailure with an IOException.
        builder.readTimeout(20, TimeUnit.SECONDS);
        builder.connectTimeout(6, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);

        client = builder.build();
    }

    public static HttpClient getInstance() {
        // The check without the lock skips locking once the instance exists. The check inside the
        // lock stops two threads that both saw null from each building a client.
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * A null map gives an empty form body. Pairs are added in the map's iteration order, and
     * FormBody form-URL-encodes each name and value.
     */
    private RequestBody buildFormBody(Map<String, String> params) {
        FormBody.Builder builder = new FormBody.Builder();
        if (params != null) {
            for (String key : params.keySet()) {
                builder.add(key, params.get(key));
            }
        }
        return builder.build();
    }

    public void post(String url, Map<String, String> params, HttpCallback callback) {
        RequestBody formBody = buildFormBody(params);
        // enqueue returns at once, and OkHttp later calls one of the two methods on its worker
        // thread. The callback owns the Response and must read or close its body.
        final Request request = new Request.Builder().post(formBody).url(url).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                callback.onResponse(call, response);
            }
        });
    }

    //获取SSLSocketFactory
    public SSLSocketFactory createSslSocketFactory() {
        // Returns null if any step throws, because the exception is swallowed here; callers must
        // handle a null factory.
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new SystemTrustManager()}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
        }
        return ssfFactory;
    }

    //实现X509TrustManager接口，使用系统默认的证书验证
    class SystemTrustManager implements X509TrustManager {
        /**
         * Looks up the platform default again for every check. A TrustManagerFactory initialised
         * with a null KeyStore uses the system CA store, and the first X509TrustManager it offers
         * is returned. Lookup failures are wrapped in CertificateException to fit the check
         * methods' signatures.
         */
        private X509TrustManager defaultTrustManager() throws CertificateException {
            try {
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new CertificateException(e);
            }
            throw new CertificateException("No default X509TrustManager");
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            defaultTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // This method cannot throw the checked exception, so a failed lookup gives an empty
            // issuer list.
            try {
                return defaultTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    }

    /**
     * Both methods run on OkHttp's background thread, so any UI work must be posted to the main
     * thread.
     */
    public interface HttpCallback {
        void onFailure(Call call, IOException e);
        void onResponse(Call call, Response response) throws IOException;
    }
}
