/*
 * Guice module that wires the app's networking. It installs Retrofit service bindings, binds
 * request headers, analytics and HTTP profiling to singletons, and provides Gson, a shared
 * HttpClient and the Server configuration. The Server is built from a packaged properties asset,
 * and the HttpClient's https scheme asks it again on every socket call which SSL socket factory to
 * use. The HttpClient has to be created off the main thread, and every response it returns passes
 * through an interceptor that unwraps gzip bodies.
 */
package com.squareup;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Looper;

import com.flurry.android.FlurryAgent;
import com.google.inject.AbstractModule;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.squareup.http.GzipHttpEntity;
import com.squareup.http.UserAgentProvider;
import com.squareup.core.R;
import com.squareup.logging.SquareLog;
import com.squareup.server.GsonProvider;
import com.squareup.server.account.AccountService;
import com.squareup.server.activation.ActivationService;
import com.squareup.server.address.AddressService;
import com.squareup.server.bankaccounts.BankAccountsService;
import com.squareup.server.cardcase.TabService;
import com.squareup.server.payment.PaymentService;
import com.squareup.server.shipping.ShippingAddressService;
import com.squareup.server.terminal.TerminalService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

import retrofit.http.Headers;
import retrofit.http.HttpProfiler;
import retrofit.http.RestAdapter;
import retrofit.http.Server;
import com.google.gson.Gson;

public class ServerModule extends AbstractModule {
    private final File filesDir;

    public ServerModule(File filesDir) {
        this.filesDir = filesDir;
    }

    /**
     * Guice calls this once while building the injector. Besides the bindings, it has process-wide
     * side effects: it applies static Flurry settings and, on old SDKs, sets a system property.
     */
    @Override protected void configure() {
        // Bindings for retrofit services.
        install(RestAdapter.service(AccountService.class));
        install(RestAdapter.service(ActivationService.class));
        install(RestAdapter.service(AddressService.class));
        install(RestAdapter.service(BankAccountsService.class));
        install(RestAdapter.service(PaymentService.class));
        install(RestAdapter.service(ShippingAddressService.class));
        install(RestAdapter.service(TabService.class));
        install(RestAdapter.service(TerminalService.class));

        // Singleton scope gives every service call the same RequestHeaders instance.
        bind(Headers.class).to(RequestHeaders.class).in(Scopes.SINGLETON);

        bind(AnalyticsService.class).to(FlurryAnalytics.class).in(Scopes.SINGLETON);
        bind(HttpProfiler.class).to(AnalyticsHttpProfiler.class).in(Scopes.SINGLETON);

        // These FlurryAgent calls are static and affect every Flurry session in the process:
        // location is not reported, reports go over https, and uncaught exceptions are left to
        // other handlers.
        FlurryAgent.setReportLocation(false);
        FlurryAgent.setUseHttps(true);
        FlurryAgent.setCaptureUncaughtExceptions(false);

        // SDK_INT 8 and below covers the oldest platforms. The value is a JVM system property, so
        // it turns off keep-alive for every URLConnection user in the process, not just this
        // module.
        if (Build.VERSION.SDK_INT <= 8) {
            // Disable HTTP keep-alive on old platform versions.
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * The binding is unscoped, so Guice calls this on every injection, and whether callers share
     * one Gson depends on GsonProvider.gson().
     */
    @Provides Gson provideGson() {
        return GsonProvider.gson();
    }

    @Provides @Singleton HttpClient provideHttpClient(final Server server,
            final UserAgentProvider userAgent, final @Application Context context) {

        // The client is compared against the main looper's thread. Only the first injection runs
        // this check, so it must happen on a background thread, or on anything that depends on
        // HttpClient; later injections on the main thread receive the cached singleton.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            throw new AssertionError("Don't instantiate HttpClient in the main thread.");
        }

        final HttpParams httpParams = new BasicHttpParams();
        // With stale checking off, pooled connections are not probed before reuse. A connection
        // the server has already closed therefore shows up only as a failure on the request that
        // uses it.
        HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
        // Connection timeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000 /* millis */);
        // Read timeout.
        HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000);

        // 8192 bytes per socket buffer. Both timeouts above are 20 * 1000 = 20000 ms, i.e. 20
        // seconds.
        HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
        // The user agent is read once, when the client is built, so any later change in the
        // provider's output never reaches this client.
        HttpProtocolParams.setUserAgent(httpParams, userAgent.getUserAgent());

        // Create and initialize scheme registry
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        // Registering the delegating factory postpones the choice of SSL factory until each socket
        // call, instead of fixing it when the client is built.
        schemeRegistry.register(new Scheme("https",
                new DelegatingSSLSocketFactory(server, context),
                443));

        // Create an HttpClient with the ThreadSafeClientConnManager.
        ClientConnectionManager cm = new ThreadSafeClientConnManager(httpParams, schemeRegistry);

        // DefaultHttpClient shares the same params as the thread-safe manager, so several threads
        // can run requests at once over the pooled connections.
        DefaultHttpClient httpClient = new DefaultHttpClient(cm, httpParams);

        // The interceptor runs on each response before the caller reads the entity.
        httpClient.addResponseInterceptor(new HttpResponseInterceptor() {
            @Override
            public void process(final HttpResponse response, final HttpContext context)
                    throws HttpException, IOException {

                Header contentEncoding = response.getFirstHeader("Content-Encoding");
                // Only the first Content-Encoding header is checked, and the match is exact and
                // case-sensitive. For example, "gzip" is unwrapped, but "GZIP" or "gzip, identity"
                // leave the body raw.
                if (contentEncoding != null && "gzip".equals(contentEncoding.getValue())) {
                    // Replacing the entity means callers read decompressed bytes without knowing
                    // the body was compressed.
                    response.setEntity(new GzipHttpEntity(response.getEntity()));
                }
            }
        });

        return httpClient;
    }

    /**
     * SSLSocketFactory that delegates ignoring X509 certificates or not depending on app
     * environment.
     */
    private static class DelegatingSSLSocketFactory implements LayeredSocketFactory {
        /**
         * Both fields stay null until their branch in getFactory is first taken. Each is then
         * cached for reuse.
         */
        private LayeredSocketFactory badFactory;
        private SSLSocketFactory goodFactory;

        private final Server server;
        private final Context context;

        /**
         * Only stores its arguments, so no truststore is read until the first https socket is
         * requested.
         */
        private DelegatingSSLSocketFactory(Server server, Context context) {
            this.server = server;
            this.context = context;
        }

        /**
         * Every LayeredSocketFactory method forwards to getFactory(), so the factory is chosen
         * again on each call.
         */
        public Socket createSocket() throws IOException {
            return getFactory().createSocket();
        }

        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
                int localPort, HttpParams params)
                throws IOException {
            return getFactory().connectSocket(sock, host, port, localAddress, localPort, params);
        }

        public boolean isSecure(Socket sock) throws IllegalArgumentException {
            return getFactory().isSecure(sock);
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            return getFactory().createSocket(socket, host, port, autoClose);
        }

        /**
         * Reads server.ignoreSslWarnings() on every call and returns that branch's cached factory,
         * building it on first use.
         */
        private LayeredSocketFactory getFactory() {
            if (server.ignoreSslWarnings()) {
                if (badFactory == null) badFactory = badSslSocketFactory();
                return badFactory;
            } else {
                if (goodFactory == null) goodFactory = goodSslSocketFactory(context);
                return goodFactory;
            }
        }
    }

    /**
     * Loads a BKS keystore from the raw truststore resource and uses it as the set of trusted
     * certificates. Any failure, such as a missing resource or a wrong format, becomes an
     * AssertionError, which is an Error and so escapes IOException handlers in HttpClient callers.
     */
    private static SSLSocketFactory goodSslSocketFactory(Context context) {
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            final InputStream in = context.getResources().openRawResource(R.raw.truststore);
            try {
                trusted.load(in, "ez24get".toCharArray());
            } finally {
                // Closing in finally releases the resource stream even when load throws.
                in.close();
            }
            SSLSocketFactory result = new SSLSocketFactory(trusted);
            // The strict verifier requires the host name to match the certificate's names, with a
            // wildcard covering only one label.
            result.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            return result;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static SSLSocketFactory badSslSocketFactory() {
        SquareLog.warning("SSL CHECKS ARE DISABLED!!!");
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            X509TrustManager tm = new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] xcs, String string)
                        throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] xcs, String string)
                        throws CertificateException {
                }

                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            };
            ctx.init(null, new TrustManager[] { tm }, null);
            javax.net.ssl.SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();
            // Reflection to create the version of the SSLSocketFactory that takes
            // a javax.net.ssl.SSLSocketFactory object.
            Constructor<SSLSocketFactory> c =
                    SSLSocketFactory.class.getConstructor(javax.net.ssl.SSLSocketFactory.class);
            SSLSocketFactory result = c.newInstance(sslSocketFactory);

            result.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
            return result;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens assets/server.properties, reads server.class.name, loads that class by reflection and
     * calls its static from(Properties) with the whole property set. The packaged asset, not code,
     * therefore chooses the concrete Server and its settings. A missing asset, a missing property
     * (Class.forName(null)) or a missing method all reach the generic catch, where they are logged
     * and rethrown.
     */
    @Provides @Singleton Server provideServer(@Application Context context) {
        AssetManager am = context.getAssets();
        Properties properties = new Properties();
        try {
            InputStream in = am.open("server.properties");
            try {
                properties.load(in);
            } finally {
                in.close();
            }

            String serverClassName = properties.getProperty("server.class.name");

            // Instantiate server.
            Class<?> serverClass = Class.forName(serverClassName);
            Method method;
            method = serverClass.getMethod("from", Properties.class);
            // The null receiver requires from to be static. A returned object that is not a Server
            // fails this cast with ClassCastException, which the generic catch handles.
            return (Server) method.invoke(null, properties);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to construct server", e.getCause());
        } catch (Exception e) {
            SquareLog.warning("Unable to construct server.", e);
            throw new RuntimeException("Unable to construct server", e);
        }
    }
}
