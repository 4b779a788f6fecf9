/*
 * Exercises the app's REST services over loopback HTTP: each service comes from App.get, each call
 * gets a callback, and the test blocks until that callback fires. The first test steers one call
 * into each Callback outcome (success, refused login, 404, server down, 500) and checks that every
 * outcome ran on the main looper. The second test stops app.server and binds Fake to the same
 * port. The services' requests then land in Fake, so their method, raw path, query, content type
 * and body can be compared byte for byte.
 */
package retrofit.http;

import android.os.Looper;

import com.squareup.cardcase.App;
import com.squareup.server.SimpleResponse;
import com.squareup.server.account.AccountCreationResponse;
import com.squareup.server.account.AccountService;
import com.squareup.server.account.FaqResponse;
import com.squareup.server.account.LoginResponse;
import com.squareup.server.cardcase.CloseTabResponse;
import com.squareup.server.cardcase.ForgotPasswordResponse;
import com.squareup.server.cardcase.SingleServerCard;
import com.squareup.server.cardcase.Tab;
import com.squareup.server.cardcase.TabService;
import com.squareup.server.payment.PaymentService;
import com.squareup.server.payment.PaymentsResponse;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit.core.Callback;
import retrofit.io.MimeType;
import retrofit.io.TypedByteArray;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Services from the app's own injector, against the stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class RestAdapterTest {
    /**
     * The rule provides app.server and the static App.get and App.await used below. Both tests
     * rely on the services sending to app.server.port(), which is why a Fake bound to that port
     * receives their calls.
     */
    @Rule public final App app = new App();

    @Test public void eachOutcomeReachesItsCallbackOnTheMainThread() throws Exception {
        // Registers the customer whose credentials the first login uses.
        app.server.addCustomer("pat@example.com", "password1", "Pat Buyer", false);
        AccountService accounts = App.get(AccountService.class);
        TabService tabs = App.get(TabService.class);

        Outcome<LoginResponse> signedIn = new Outcome<LoginResponse>();
        accounts.logIn("pat@example.com", "password1", signedIn);
        // await blocks until some callback fires; "call" means success with a parsed body.
        assertEquals("call", signedIn.await());
        assertNotNull(signedIn.data.getSessionId());

        Outcome<LoginResponse> refused = new Outcome<LoginResponse>();
        accounts.logIn("pat@example.com", "wrong-password", refused);
        // A wrong password is reported through sessionExpired, not through clientError.
        assertEquals("sessionExpired", refused.await());

        Outcome<ForgotPasswordResponse> unknown = new Outcome<ForgotPasswordResponse>();
        tabs.forgotPassword("nobody@example.com", unknown);
        // The 404 still carries a parsed body into clientError, so its title can be checked.
        assertEquals("clientError 404", unknown.await());
        assertEquals("Unknown email", unknown.data.getTitle());

        // The port is saved before stopping so a Fake can bind to it later. With nothing
        // listening, the call ends in networkError.
        int port = app.server.port();
        app.server.stop();
        Outcome<FaqResponse> offline = new Outcome<FaqResponse>();
        accounts.getFaq("card_case", offline);
        assertEquals("networkError", offline.await());

        // The stand-in answers no route with a 5xx, so a fake on its port does.
        Fake failing = new Fake(port, 500, "{\"success\":false}");
        // The finally block frees the port even when an assertion fails.
        try {
            Outcome<FaqResponse> broken = new Outcome<FaqResponse>();
            accounts.getFaq("card_case", broken);
            assertEquals("serverError 500", broken.await());
        } finally {
            failing.stop();
        }
    }

    @Test public void paramsGoInThePathQueryOrBody() throws Exception {
        // Stopping app.server first frees its port for Fake. Every request then gets a 200 with a
        // success body, so each call reaches call() and fake.request() can read what was sent.
        int port = app.server.port();
        app.server.stop();
        Fake fake = new Fake(port, 200, "{\"success\":true}");
        try {
            TabService tabs = App.get(TabService.class);
            AccountService accounts = App.get(AccountService.class);
            PaymentService payments = App.get(PaymentService.class);

            // {name} segments are encoded, other params of a GET or DELETE go in the query.
            tabs.tabStatus("a b/7", fake.<Tab>answer());
            // The space became %20 and the slash %2F, so the id stays a single path segment.
            assertEquals("GET /tabs/a%20b%2F7", fake.request());
            payments.listReceipts(16, null, "m 1", fake.<PaymentsResponse>answer());
            // The null argument adds nothing, and the space in "m 1" is form-encoded as "+". The
            // as=customer pair appears without any matching argument.
            assertEquals("GET /payments?as=customer&limit=16&merchant_id=m+1", fake.request());
            tabs.removePaymentSource("3001", fake.<SimpleResponse>answer());
            assertEquals("DELETE /payment-sources/3001", fake.request());

            // POST: a form body without the null params; fixed query params stay in the query.
            accounts.create("pat@example.com", "pass word", "Pat", null, null,
                    fake.<AccountCreationResponse>answer());
            // In the form body, "@" became %40 and the space became "+", and the two null
            // arguments sent no fields at all.
            assertEquals("POST /account/create", fake.request());
            assertTrue(fake.contentType,
                    fake.contentType.startsWith("application/x-www-form-urlencoded"));
            assertEquals("email=pat%40example.com&password=pass+word&name=Pat", fake.body);
            tabs.closeTab("7001", fake.<CloseTabResponse>answer());
            // The id goes in the body, while use_tab_amount and variable_capture stay in the
            // query.
            assertEquals("POST /tabs/close?use_tab_amount=true&variable_capture=true",
                    fake.request());
            assertEquals("id=7001", fake.body);

            // TypedBytes make the body multipart, the bytes a file part.
            byte[] png = { 'P', 'N', 'G' };
            accounts.updateAccount("Pat", new TypedByteArray(png, MimeType.PNG),
                    fake.<SimpleResponse>answer());
            assertEquals("POST /account/update", fake.request());
            assertTrue(fake.contentType,
                    fake.contentType.startsWith("multipart/form-data; boundary="));
            // Parts are separated by CRLF lines. The plain field has only a name, and the file
            // part's filename, profile_image.png, pairs the field name with the image/png type.
            assertTrue(fake.body, fake.body.contains("name=\"name\"\r\n\r\nPat\r\n"));
            assertTrue(fake.body, fake.body.contains(
                    "name=\"profile_image\"; filename=\"profile_image.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\nPNG\r\n"));

            // A PUT with a @SingleEntity sends it as JSON.
            tabs.putMerchantCard(new SingleServerCard(), "c 9", fake.<SingleServerCard>answer());
            // The path id is encoded as in the GET above, and the JSON body wraps the card under
            // an "entity" key.
            assertEquals("PUT /card-case/merchant-cards/c%209", fake.request());
            assertTrue(fake.contentType, fake.contentType.startsWith("application/json"));
            assertTrue(fake.body, fake.body.startsWith("{\"entity\":{"));
        } finally {
            // Releases the port even if an assertion above failed.
            fake.stop();
        }
    }

    /** Records the one Callback method called, and whether it ran on the main thread. */
    private static class Outcome<T> implements Callback<T> {
        /**
         * Name of the callback that fired, with the status code for clientError and serverError;
         * null until then.
         */
        String outcome;
        T data;
        boolean onMainThread;

        private void record(String what, T body) {
            // A second callback on the same Outcome fails the test here.
            assertNull("called twice: " + what, outcome);
            outcome = what;
            data = body;
            // The thread is sampled at the moment of the callback, so await can later check where
            // it ran.
            onMainThread = Looper.myLooper() == Looper.getMainLooper();
        }

        String await() throws Exception {
            // Polls through App.await until any callback has fired, then fails if that callback
            // ran off the main looper.
            App.await(new Callable<Boolean>() {
                @Override public Boolean call() {
                    return outcome != null;
                }
            });
            assertTrue(outcome, onMainThread);
            return outcome;
        }

        @Override public void call(T data) {
            record("call", data);
        }

        @Override public void clientError(T body, int code) {
            record("clientError " + code, body);
        }

        @Override public void unexpectedError(Throwable e) {
            // The exception's text becomes part of the name, so an unexpected error shows up in
            // the failing assertEquals message.
            record("unexpectedError " + e, null);
        }

        @Override public void serverError(String message, int code) {
            // Only the code is recorded; the server's message is dropped.
            record("serverError " + code, null);
        }

        @Override public void networkError() {
            record("networkError", null);
        }

        @Override public void sessionExpired() {
            record("sessionExpired", null);
        }
    }

    /** A loopback server on the stand-in's port answering every request alike, keeping the last. */
    private static class Fake {
        private final HttpServer server;
        /**
         * The Outcome handed out by the latest answer(); request() waits on it, so every call must
         * take its callback from answer().
         */
        private Outcome<?> last;
        /**
         * Written on the server's handler thread and read on the test thread, hence volatile.
         */
        private volatile String request;
        volatile String contentType;
        volatile String body;

        /**
         * Binds loopback on the given port, so the earlier server there must already be stopped.
         * Every request, whatever its method or path, gets the same status and JSON body.
         */
        Fake(int port, final int status, String answer) throws IOException {
            final byte[] bytes = answer.getBytes("UTF-8");
            server = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.createContext("/", new HttpHandler() {
                @Override public void handle(HttpExchange exchange) throws IOException {
                    // The raw path and raw query keep their percent-encoding, so the assertions
                    // see exactly what the client sent.
                    String query = exchange.getRequestURI().getRawQuery();
                    contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                    body = read(exchange.getRequestBody());
                    // The request is stored before the response goes out, so a caller that waits
                    // for the answer sees this request.
                    request = exchange.getRequestMethod() + " "
                            + exchange.getRequestURI().getRawPath()
                            + (query == null ? "" : "?" + query);
                    exchange.getResponseHeaders().set("Content-Type", "application/json");
                    // The length is the UTF-8 byte count, which can differ from the string's
                    // character count.
                    exchange.sendResponseHeaders(status, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                }
            });
            server.start();
        }

        /** A callback for the next call. */
        <T> Outcome<T> answer() {
            Outcome<T> outcome = new Outcome<T>();
            last = outcome;
            return outcome;
        }

        /** The request of the last call, once its answer has reached call(). */
        String request() throws Exception {
            // Waiting for call() orders things: the handler recorded this call's request before
            // answering it.
            assertEquals("call", last.await());
            return request;
        }

        void stop() {
            // A delay of 0 stops the server without waiting for exchanges still in progress.
            server.stop(0);
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until the end of the stream; 4096 is only the chunk size.
            for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        }
    }
}
