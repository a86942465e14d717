/*
 * Builds a Volley HurlStack whose TLS sockets are checked against the bundled certificate. The
 * constructor passes no URL rewriter and a socket factory built in four steps: parse the raw
 * resource as X.509, place it alone in an empty key store, seed a trust manager factory from that
 * store, and initialise a TLS context with the resulting trust managers.
 */
package booth.com.waterlike;

import android.content.Context;

import com.android.volley.toolbox.HurlStack;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

// https 服务器使用的连接器：只信任应用自带的服务器证书（res/raw/server_cert），不使用系统的根证书
public class PinnedHttpConnector extends HurlStack {
    public PinnedHttpConnector(Context context) {
        super(null, pinnedSocketFactory(context));
    }

    private static SSLSocketFactory pinnedSocketFactory(Context context) {
        try {
            InputStream in = context.getResources().openRawResource(R.raw.server_cert);
            Certificate cert;
            // The stream is closed in finally, so a certificate that fails to parse does not leak
            // the resource stream.
            try {
                cert = CertificateFactory.getInstance("X.509").generateCertificate(in);
            } finally {
                in.close();
            }

            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty store. Without this load,
            // setCertificateEntry would throw because the store is uninitialised.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("server", cert);

            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered. A null SecureRandom uses
            // the platform default.
            sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
            return sslContext.getSocketFactory();
        } catch (Exception e) {
            // Any failure, such as a missing resource, a bad certificate or an unknown algorithm,
            // turns into an unchecked exception thrown from the constructor, so no connector
            // exists without this socket factory.
            throw new IllegalStateException(e);
        }
    }
}
