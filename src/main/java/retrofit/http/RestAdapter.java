/*
 * Turns annotated service interfaces into working HTTP clients. service() yields a Guice module
 * whose singleton provider builds a JDK dynamic proxy. Every proxy call goes to a RestHandler,
 * which wraps the caller's Callback so results reach the main thread and queues send() on the
 * Executor. send reads the method's annotations and arguments to build the URL, query and body,
 * applies Headers, executes through HttpClient, reports timing to HttpProfiler and passes the
 * response to a CallbackResponseHandler. All collaborators are field-injected, so a RestAdapter
 * must come from Guice, as ServiceProvider obtains it.
 */
package retrofit.http;

import com.google.gson.Gson;
import com.google.inject.AbstractModule;
import com.google.inject.Inject;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.AbstractHttpEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;

import retrofit.core.Callback;
import retrofit.core.MainThread;
import retrofit.io.TypedBytes;

/**
 * Implements service interfaces. Each interface method carries @GET, @POST, @PUT or @DELETE and
 * takes a Callback as its last parameter. A call returns at once; the request is built and sent on
 * the Executor, and exactly one Callback method is then called on the main thread:
 * <ul>
 * <li>2xx: call() with the body parsed from JSON into the Callback's type argument;</li>
 * <li>401: sessionExpired();</li>
 * <li>other 4xx: clientError() with the parsed body (null if the body is empty);</li>
 * <li>5xx, or a body that is not the expected JSON: serverError();</li>
 * <li>IOException: networkError();</li>
 * <li>anything else: unexpectedError().</li>
 * </ul>
 *
 * <p>The request goes to {@code server.apiUrl() + path}. A {name} segment in the path is replaced
 * by the URL-encoded value of the parameter annotated @Named("name"). The other @Named parameters
 * go in the query string for GET and DELETE and in the body for POST and PUT: a form body, or a
 * multipart body if a TypedBytes value is given. Null values are left out. @QueryParam(s) on the
 * method are always added to the query string. A @SingleEntity parameter is sent as a JSON body.
 * The HttpClient and the Headers are obtained on the Executor, never on the calling thread.
 */
public class RestAdapter {
    private static final String UTF_8 = "UTF-8";

    /**
     * Supplies apiUrl(), read once for the request URL and again for the profiler.
     */
    @Inject private Server server;
    /**
     * Asked for a client on every request, on the executor thread.
     */
    @Inject private Provider<HttpClient> httpClientProvider;
    @Inject private Executor executor;
    @Inject private MainThread mainThread;
    @Inject private Provider<Headers> headersProvider;
    @Inject private Gson gson;
    @Inject private HttpProfiler profiler;

    /**
     * Returns a module that binds the given service interface, and nothing else, to an
     * implementation backed by a RestAdapter.
     */
    public static Module service(Class<?> type) {
        // Delegates to a generic helper so the Class<T> and the provider share one type variable
        // and bind(type) compiles.
        return serviceModule(type);
    }

    private static <T> Module serviceModule(final Class<T> type) {
        return new AbstractModule() {
            @Override protected void configure() {
                // Singleton scope makes the injector build one proxy per interface; Guice injects
                // the provider instance's fields before it is used.
                bind(type).toProvider(new ServiceProvider<T>(type)).in(Scopes.SINGLETON);
            }
        };
    }

    private static class ServiceProvider<T> implements Provider<T> {
        private final Class<T> type;
        @Inject private Provider<RestAdapter> restAdapterProvider;

        ServiceProvider(Class<T> type) {
            this.type = type;
        }

        @Override public T get() {
            // Each proxy gets its RestAdapter from the injector, and its inner RestHandler reads
            // that adapter's fields.
            RestAdapter restAdapter = restAdapterProvider.get();
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
                    restAdapter.new RestHandler()));
        }
    }

    private class RestHandler implements InvocationHandler {
        @SuppressWarnings("unchecked")
        @Override public Object invoke(Object proxy, final Method method, final Object[] args)
                throws Throwable {
            // toString, equals and hashCode are answered by the handler object itself rather than
            // sent as requests.
            if (method.getDeclaringClass() == Object.class) {
                return method.invoke(this, args);
            }
            // The Callback must be the last argument. Wrapping it here means every outcome,
            // including failures inside send, is delivered on the main thread.
            final Callback<Object> callback =
                    new MainThreadCallback<Object>((Callback<Object>) args[args.length - 1]);
            executor.execute(new Runnable() {
                @Override public void run() {
                    send(method, args, callback);
                }
            });
            // The proxy always returns null; results reach the caller only through the Callback,
            // after this method has returned.
            return null;
        }
    }

    /** Sends the request for one call and reports the outcome to the callback. */
    private void send(Method method, Object[] args, Callback<Object> callback) {
        try {
            HttpMethodType methodType = null;
            String path = null;
            // An annotation counts as an HTTP method if its own type carries @HttpMethod; if
            // several do, the last one read wins.
            for (Annotation annotation : method.getAnnotations()) {
                HttpMethod httpMethod = annotation.annotationType().getAnnotation(HttpMethod.class);
                if (httpMethod != null) {
                    methodType = httpMethod.value();
                    // The path is read through the annotation's value() by reflection, so every
                    // such annotation must declare value().
                    path = (String) annotation.annotationType().getMethod("value")
                            .invoke(annotation);
                }
            }
            if (methodType == null) {
                // Thrown inside the try, so it reaches the caller as unexpectedError rather than
                // escaping on the executor.
                throw new IllegalArgumentException(method + " has no HTTP method annotation.");
            }
            boolean paramsInQuery = methodType == HttpMethodType.GET
                    || methodType == HttpMethodType.DELETE;

            // Starts as the annotation path, and its placeholders are replaced one parameter at a
            // time.
            String relativeUrl = path;
            List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
            Map<String, Object> bodyParams = new LinkedHashMap<String, Object>();
            Object singleEntity = null;
            boolean multipart = false;

            // Method-level query parameters come first, the group before the single one, and are
            // added for every HTTP method.
            QueryParams queryParamsAnnotation = method.getAnnotation(QueryParams.class);
            if (queryParamsAnnotation != null) {
                for (QueryParam queryParam : queryParamsAnnotation.value()) {
                    queryParams.add(new BasicNameValuePair(queryParam.name(), queryParam.value()));
                }
            }
            QueryParam queryParam = method.getAnnotation(QueryParam.class);
            if (queryParam != null) {
                queryParams.add(new BasicNameValuePair(queryParam.name(), queryParam.value()));
            }

            Annotation[][] parameterAnnotations = method.getParameterAnnotations();
            // Stops before the last argument, which is the Callback. Null arguments are skipped
            // entirely, so a null path value leaves its {name} text in the URL.
            for (int i = 0; i < args.length - 1; i++) {
                Object arg = args[i];
                if (arg == null) continue;
                for (Annotation annotation : parameterAnnotations[i]) {
                    // A parameter may carry both annotations and each is handled, so it can be the
                    // JSON entity and also a named value.
                    if (annotation instanceof SingleEntity) {
                        singleEntity = arg;
                    } else if (annotation instanceof Named) {
                        String name = ((Named) annotation).value();
                        String placeholder = "{" + name + "}";
                        if (path.contains(placeholder)) {
                            // URLEncoder form-encodes, so spaces become + and are then turned into
                            // %20 for a path, while a literal + is already %2B; for example, "a
                            // b/c" becomes "a%20b%2Fc". replace fills every occurrence.
                            relativeUrl = relativeUrl.replace(placeholder, URLEncoder
                                    .encode(String.valueOf(arg), UTF_8).replace("+", "%20"));
                        } else if (paramsInQuery) {
                            // Query pairs allow repeated names, and each occurrence is kept.
                            queryParams.add(new BasicNameValuePair(name, String.valueOf(arg)));
                        } else {
                            if (arg instanceof TypedBytes) multipart = true;
                            // A map, so a second parameter with the same name overwrites the
                            // first; insertion order is kept for the form or the parts.
                            bodyParams.put(name, arg);
                        }
                    }
                }
            }

            String url = server.apiUrl() + relativeUrl;
            if (!queryParams.isEmpty()) {
                // Example: path "/items?sort=name" with the pair page=2 becomes
                // "/items?sort=name&page=2"; if the URL has no ?, the separator is "?".
                url += (url.indexOf('?') == -1 ? "?" : "&")
                        + URLEncodedUtils.format(queryParams, UTF_8);
            }

            HttpRequestBase request;
            AbstractHttpEntity entity = null;
            switch (methodType) {
                case GET:
                    request = new HttpGet(url);
                    break;
                case DELETE:
                    request = new HttpDelete(url);
                    break;
                case POST:
                    request = new HttpPost(url);
                    // POST and PUT always get an entity, an empty form when there are no body
                    // values.
                    entity = createEntity(bodyParams, singleEntity, multipart);
                    break;
                case PUT:
                    request = new HttpPut(url);
                    entity = createEntity(bodyParams, singleEntity, multipart);
                    break;
                default:
                    throw new AssertionError(methodType);
            }
            // Every entity from createEntity has its content type set, so getContentType() is not
            // null here.
            headersProvider.get().setOn(request,
                    entity == null ? null : entity.getContentType().getValue());
            if (entity != null) ((HttpEntityEnclosingRequestBase) request).setEntity(entity);

            // Uses the three-argument constructor with the type taken from the method, since no
            // subclass captures it here.
            CallbackResponseHandler<Object> handler =
                    new CallbackResponseHandler<Object>(gson, callback, responseType(method));

            HttpClient httpClient = httpClientProvider.get();
            // Timing covers only execute(), not building the request or parsing the response.
            long start = System.currentTimeMillis();
            HttpResponse response = httpClient.execute(request);
            // HttpProfiler.Method.valueOf needs a constant with the same name as each
            // HttpMethodType; otherwise the call ends in unexpectedError.
            profiler.called(HttpProfiler.Method.valueOf(methodType.name()), server.apiUrl(), path,
                    System.currentTimeMillis() - start, response.getStatusLine().getStatusCode());
            // An IOException from buffering the body in handleResponse lands in the networkError
            // branch below.
            handler.handleResponse(response);
        } catch (IOException e) {
            // Caught before Throwable so network failures are not reported as unexpected errors.
            callback.networkError();
        } catch (Throwable t) {
            callback.unexpectedError(t);
        }
    }

    private AbstractHttpEntity createEntity(Map<String, Object> bodyParams, Object singleEntity,
            boolean multipart) throws UnsupportedEncodingException {
        // A JSON entity takes priority, and any other body parameters are then left out.
        if (singleEntity != null) {
            StringEntity entity = new StringEntity(gson.toJson(singleEntity), UTF_8);
            entity.setContentType("application/json; charset=UTF-8");
            return entity;
        }
        // Multipart is chosen when any value is TypedBytes; the other values then travel as UTF-8
        // text parts.
        if (multipart) {
            MultipartEntity entity = new MultipartEntity();
            for (Map.Entry<String, Object> param : bodyParams.entrySet()) {
                if (param.getValue() instanceof TypedBytes) {
                    entity.addPart(param.getKey(), (TypedBytes) param.getValue());
                } else {
                    entity.addPart(param.getKey(), String.valueOf(param.getValue()));
                }
            }
            return entity;
        }
        List<NameValuePair> form = new ArrayList<NameValuePair>();
        for (Map.Entry<String, Object> param : bodyParams.entrySet()) {
            form.add(new BasicNameValuePair(param.getKey(), String.valueOf(param.getValue())));
        }
        // Example: the pairs name="Ann Lee" and qty=2 are sent as "name=Ann+Lee&qty=2".
        StringEntity entity = new StringEntity(URLEncodedUtils.format(form, UTF_8), UTF_8);
        entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
        return entity;
    }

    /**
     * The type argument of the method's last parameter, a Callback. For a wildcard, its lower
     * bound if it has one, else its upper bound.
     */
    private static Type responseType(Method method) {
        Type[] parameterTypes = method.getGenericParameterTypes();
        Type callbackType = parameterTypes[parameterTypes.length - 1];
        // A raw Callback gives Object, so Gson is asked for a plain Object.
        if (!(callbackType instanceof ParameterizedType)) return Object.class;
        Type type = ((ParameterizedType) callbackType).getActualTypeArguments()[0];
        if (type instanceof WildcardType) {
            WildcardType wildcard = (WildcardType) type;
            // Example: Callback<? super User> yields User, Callback<? extends User> yields User,
            // and Callback<?> yields Object, its implicit upper bound.
            type = wildcard.getLowerBounds().length > 0
                    ? wildcard.getLowerBounds()[0] : wildcard.getUpperBounds()[0];
        }
        return type;
    }

    /** Calls the wrapped callback on the main thread. */
    private class MainThreadCallback<T> implements Callback<T> {
        /**
         * Each method below posts to mainThread with its arguments captured as finals, so send can
         * report from the executor thread.
         */
        private final Callback<T> callback;

        MainThreadCallback(Callback<T> callback) {
            this.callback = callback;
        }

        @Override public void call(final T data) {
            mainThread.execute(new Runnable() {
                @Override public void run() {
                    callback.call(data);
                }
            });
        }

        @Override public void clientError(final T body, final int code) {
            mainThread.execute(new Runnable() {
                @Override public void run() {
                    callback.clientError(body, code);
                }
            });
        }

        @Override public void unexpectedError(final Throwable e) {
            mainThread.execute(new Runnable() {
                @Override public void run() {
                    callback.unexpectedError(e);
                }
            });
        }

        @Override public void serverError(final String message, final int code) {
            mainThread.execute(new Runnable() {
                @Override public void run() {
                    callback.serverError(message, code);
                }
            });
        }

        @Override public void networkError() {
            mainThread.execute(new Runnable() {
                @Override public void run() {
                    callback.networkError();
                }
            });
        }

        @Override public void sessionExpired() {
            mainThread.execute(new Runnable() {
                @Override public void run() {
                    callback.sessionExpired();
                }
            });
        }
    }
}
