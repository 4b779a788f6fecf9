/*
 * Lists the four verbs; RestAdapter converts each to HttpProfiler.Method by name.
 */
package retrofit.http;

/**
 * The HTTP methods a service method can use. GET and DELETE send their parameters in the query
 * string; POST and PUT send them in the request body.
 */
public enum HttpMethodType {
    GET, POST, PUT, DELETE
}
