/*
 * Builds and sends GET and POST requests synchronously, each on a new DefaultHttpClient, so
 * callers must stay off the UI thread. Every request URL first passes through getServerURL, which
 * reads the SERVER_PROPERTY system property on each call. The caller's headers are applied next.
 * getBodyFromResponse then turns a response into text.
 */
package com.garlabex.parkabled.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpMessage;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Sends the app's HTTP requests. Headers may be null.
 */
public class HTTPUtils {

  /**
   * When this system property is set (like "http://127.0.0.1:8080"), it replaces the scheme and
   * host of every request URL; path and query are kept.
   */
  public static final String SERVER_PROPERTY = "parkabled.server";

  /**
   * Blocks until the response arrives; an IOException from the connection goes to the caller.
   */
  public static HttpResponse getHttpGetResponse(String url, HashMap<String, String> headers) throws IOException {
    HttpGet request = new HttpGet(getServerURL(url));
    addHeaders(request, headers);
    return new DefaultHttpClient().execute(request);
  }

  /**
   * Without a file the JSON is the body. With a file the request is multipart: the JSON in the
   * part Constants.REPORT_REQUEST and the file in the part Constants.FILE.
   */
  public static HttpResponse getHttpPostResponse(String url, String json, HashMap<String, String> headers, File file)
      throws IOException {
    HttpPost request = new HttpPost(getServerURL(url));
    addHeaders(request, headers);
    // These headers are set after addHeaders, so they replace any Content-Type or Accept that the
    // caller passed in.
    if (file == null) {
      request.setHeader(Constants.CONTENT_TYPE, Constants.APPLICATION_JSON);
      request.setHeader(Constants.ACCEPT, Constants.APPLICATION_JSON);
      request.setEntity(new StringEntity(json, "UTF-8"));
    } else {
      // No Content-Type is set here; the multipart entity brings its own, including the boundary.
      request.setEntity(MultipartEntityBuilder.create()
          .addTextBody(Constants.REPORT_REQUEST, json, ContentType.APPLICATION_JSON)
          .addBinaryBody(Constants.FILE, file).build());
    }
    return new DefaultHttpClient().execute(request);
  }

  /**
   * @return the body as a String, or null when there is none
   */
  public static String getBodyFromResponse(HttpResponse response) {
    HttpEntity entity = response.getEntity();
    String body = null;
    if (entity != null) {
      try {
        // UTF-8 is used only when the response declares no charset of its own.
        body = EntityUtils.toString(entity, "UTF-8");
      } catch (IOException e) {
        // A read failure is logged and gives the same null as a response with no body.
        Log.e("HTTPUtils", "Reading the response failed", e);
      }
    }
    return body;
  }

  private static void addHeaders(HttpMessage request, HashMap<String, String> headers) {
    if (headers != null) {
      for (Map.Entry<String, String> header : headers.entrySet()) {
        // setHeader replaces any header of the same name, so the last entry for a name wins.
        request.setHeader(header.getKey(), header.getValue());
      }
    }
  }

  private static String getServerURL(String url) {
    // The property is read on every request, so setting or clearing it takes effect for the next
    // call.
    String server = System.getProperty(SERVER_PROPERTY);
    if (server == null) {
      return url;
    }
    URI uri = URI.create(url);
    // Raw path and query keep their percent-encoding. Example: path /login with query q=1 becomes
    // server + "/login?q=1"; a URL with no query gets no "?".
    return server + uri.getRawPath() + (uri.getRawQuery() != null ? "?" + uri.getRawQuery() : "");
  }
}
