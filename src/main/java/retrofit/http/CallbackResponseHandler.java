/*
 * Adapts an Apache HttpClient response to the Callback interface. handleResponse buffers the
 * entity and picks one Callback method by status code; parse turns the body into the target type
 * with Gson. The target type is fixed at construction, either captured from a subclass's generic
 * superclass or passed in directly, as RestAdapter does. A ServerException thrown from parse
 * routes the response to serverError.
 */
package retrofit.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

import retrofit.core.Callback;

/**
 * Reads a response and calls exactly one method of the callback, on the calling thread:
 * <ul>
 * <li>2xx: call() with the parsed body;</li>
 * <li>401: sessionExpired();</li>
 * <li>other 4xx: clientError() with the parsed body;</li>
 * <li>5xx, or a body that parse() rejects with a ServerException: serverError();</li>
 * <li>any other status: unexpectedError().</li>
 * </ul>
 * The body is read completely before the callback is called, so an IOException while reading it
 * is thrown from handleResponse() and no callback method has been called.
 */
public class CallbackResponseHandler<R> implements ResponseHandler<Void> {
    private final Gson gson;
    private final Callback<R> callback;
    private final Type type;

    /** Parses bodies into the type argument R given by the subclass. */
    protected CallbackResponseHandler(Gson gson, Callback<R> callback) {
        this.gson = gson;
        this.callback = callback;
        Type superclass = getClass().getGenericSuperclass();
        // Only the immediate superclass is inspected: new CallbackResponseHandler<User>(gson, cb)
        // {} yields User, while a non-parameterized superclass falls back to Object.
        this.type = superclass instanceof ParameterizedType
                ? ((ParameterizedType) superclass).getActualTypeArguments()[0] : Object.class;
    }

    /** Parses bodies into the given type. */
    CallbackResponseHandler(Gson gson, Callback<R> callback, Type type) {
        this.gson = gson;
        this.callback = callback;
        this.type = type;
    }

    /**
     * Parses the JSON body; an empty or missing body gives null. A body that is not the expected
     * JSON throws a ServerException without a message.
     */
    protected R parse(HttpEntity entity) throws IOException, ServerException {
        if (entity == null) return null;
        // The charset comes from the Content-Type header; when it is absent, UTF-8 is assumed.
        String charset = EntityUtils.getContentCharSet(entity);
        Reader reader = new InputStreamReader(entity.getContent(),
                charset == null ? "UTF-8" : charset);
        try {
            return gson.fromJson(reader, type);
        } catch (JsonParseException e) {
            // The null message means serverError receives null, just as it does for a 5xx status.
            throw new ServerException(null, e);
        } finally {
            reader.close();
        }
    }

    @Override public Void handleResponse(HttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();
        HttpEntity entity = response.getEntity();
        // Wrapping in BufferedHttpEntity reads the body into memory here; a null entity stays
        // null, and parse then returns null.
        if (entity != null) entity = new BufferedHttpEntity(entity);
        try {
            if (statusCode >= 200 && statusCode < 300) {
                callback.call(parse(entity));
            } else if (statusCode == 401) {
                callback.sessionExpired();
            } else if (statusCode >= 400 && statusCode < 500) {
                callback.clientError(parse(entity), statusCode);
            } else if (statusCode >= 500 && statusCode < 600) {
                callback.serverError(null, statusCode);
            } else {
                // Reached for 1xx, 3xx and codes of 600 or more.
                callback.unexpectedError(new IllegalStateException(
                        "Unexpected response: " + response.getStatusLine()));
            }
        } catch (ServerException e) {
            callback.serverError(e.getMessage(), statusCode);
        }
        // Always null: the outcome is delivered only through the callback.
        return null;
    }
}
