package com.ixravio.ion.request;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * Wraps ION response with common data elements used when processing a response.
 * The request object is available in the response callback methods.
 *
 */
public class CernResponse<T> {

    /** The request that gets this response and data */
    public CernRequest<T> request;

    /** The volley network response data (including raw byte[] data), may be null */
    public NetworkResponse response;

    /** The data if it parsed OK, may be null */
    public T data;

    /** The headers component of the http response, if any */
    public Map<String, String> headers;

    /** The status code of the http response if any */
    public int statusCode;

}
