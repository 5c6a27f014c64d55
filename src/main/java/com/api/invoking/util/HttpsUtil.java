/*
 * Sends HTTP GET and POST requests through one Apache HttpClient set up with connect and read
 * timeouts and browser-compatible cookie handling. Each request method returns the response body
 * as a string on status 200 and throws a RuntimeException carrying the status line otherwise. The
 * constructors build the client through init. The GET methods leave the client open, while both
 * POST methods shut its connection manager down after a successful response. A static helper
 * URL-encodes strings, and main posts a fixed two-field form.
 */
package com.api.invoking.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpsUtil {
    /**
     * One logger shared by all instances; doGet and doPost log their URL, and doPost also logs
     * every form pair, at info level.
     */
    private static Log logger = LogFactory.getLog("transferFile");
    private DefaultHttpClient httpclient;
    /**
     * Timeouts in milliseconds, 18000 meaning 18 seconds by default; init reads both fields, so
     * they must be set before it runs.
     */
    private int CONNECTION_TIMEOUT = 18000;
    private int SO_TIMEOUT = 18000;
    public static final String FINAL_UTF8 = "UTF-8";

    public HttpsUtil() {
        init();
    }

    public HttpsUtil(int connectTimeOut, int soTimeOut) {
        // A negative argument keeps the 18000 default, while zero is passed through, which
        // HttpClient treats as no timeout.
        if (connectTimeOut >= 0) {
            CONNECTION_TIMEOUT = connectTimeOut;
        }
        if (soTimeOut >= 0) {
            SO_TIMEOUT = soTimeOut;
        }
        init();
    }

    public String doGet(String url) throws IOException {
        String returnMsg = "";
        // escape commas and pipes, which HttpGet does not accept unencoded
        url = url.replaceAll(",", "%2C").replaceAll("\\|", "%7C");
        HttpGet httpget = new HttpGet(url);
        logger.info("get: " + httpget.getURI());
        HttpResponse response = httpclient.execute(httpget);
        logger.debug("status: " + response.getStatusLine());
        // Only exactly 200 counts as success, so a 204 or 201 also throws.
        if (200 == response.getStatusLine().getStatusCode()) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                returnMsg = EntityUtils.toString(entity);
                entity.consumeContent();
            }
            return returnMsg;
        } else {
            // The body is drained before throwing so the pooled connection is released and later
            // requests on this client are not blocked.
            EntityUtils.consume(response.getEntity());
            throw new RuntimeException(response.getStatusLine().toString());
        }
    }

    /**
     * Same as doGet, except the URL is logged at debug rather than info level.
     */
    public String testGet(String url) throws IOException {
        String returnMsg = "";
        url = url.replaceAll(",", "%2C").replaceAll("\\|", "%7C");
        HttpGet httpget = new HttpGet(url);
        logger.debug("get: " + httpget.getURI());
        HttpResponse response = httpclient.execute(httpget);
        logger.debug("status: " + response.getStatusLine());
        if (200 == response.getStatusLine().getStatusCode()) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                returnMsg = EntityUtils.toString(entity);
                entity.consumeContent();
            }
            return returnMsg;
        } else {
            EntityUtils.consume(response.getEntity());
            throw new RuntimeException(response.getStatusLine().toString());
        }
    }

    public String doPost(String url, Map<String, String> map) throws IOException {
        String returnMsg = "";
        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        // A null or empty map still sends a POST, with an empty form body.
        if (map != null && !map.isEmpty()) {
            Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, String> entry = itr.next();
                nvps.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }
        }
        HttpPost httpost = new HttpPost(url);
        // The pairs are form-encoded in UTF-8, e.g. {xxx=aaa, yyy=bbb} becomes xxx=aaa&yyy=bbb, in
        // the map's iteration order.
        httpost.setEntity(new UrlEncodedFormEntity(nvps, FINAL_UTF8));
        logger.info("post: " + httpost.getURI());
        logger.info(nvps.toString());
        HttpResponse response = httpclient.execute(httpost);
        logger.debug("status: " + response.getStatusLine());
        if (200 == response.getStatusLine().getStatusCode()) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                returnMsg = EntityUtils.toString(entity);
                entity.consumeContent();
            }
            // Shutting down here ends this instance's client after one successful post, while the
            // non-200 path leaves it open; create a new instance for further requests.
            this.close();
            return returnMsg;
        } else {
            EntityUtils.consume(response.getEntity());
            throw new RuntimeException(response.getStatusLine().toString());
        }
    }

    /**
     * Sends a POST with no body, logs at debug level, and, like doPost, shuts the client down on
     * success.
     */
    public String testPost(String url) throws IOException {
        String returnMsg = "";
        HttpPost httpost = new HttpPost(url);
        logger.debug("post: " + httpost.getURI());
        HttpResponse response = httpclient.execute(httpost);
        logger.debug("status: " + response.getStatusLine());
        if (200 == response.getStatusLine().getStatusCode()) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                returnMsg = EntityUtils.toString(entity);
                entity.consumeContent();
            }
            this.close();
            return returnMsg;
        } else {
            EntityUtils.consume(response.getEntity());
            throw new RuntimeException(response.getStatusLine().toString());
        }
    }

    /**
     * Releases all connections held by the client; callers of the GET methods must call this
     * themselves when finished.
     */
    public void close() {
        httpclient.getConnectionManager().shutdown();
    }

    private void init() {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, CONNECTION_TIMEOUT);
        HttpConnectionParams.setSoTimeout(httpParams, SO_TIMEOUT);
        // DefaultHttpClient keeps a cookie store, so cookies set by one response are sent on later
        // requests from the same instance.
        httpParams.setParameter(ClientPNames.COOKIE_POLICY, CookiePolicy.BROWSER_COMPATIBILITY);
        httpclient = new DefaultHttpClient(httpParams);
    }

    public static final String encode(String str, String charSet) {
        try {
            // A blank string or blank charset returns the input unchanged, and so does an
            // unsupported charset; encode("a b", "UTF-8") yields "a+b".
            if (StringUtils.isNotBlank(str) && StringUtils.isNotBlank(charSet)) {
                return URLEncoder.encode(str, charSet);
            } else {
                return str;
            }
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }

    public static void main(String[] args) {
        HttpsUtil httpsUtil = new HttpsUtil();
        Map<String, String> map = new HashMap<String, String>();
        map.put("xxx", "aaa");
        map.put("yyy", "bbb");
        String ret;
        try {
            // Posts to the first argument when one is given, otherwise to the default URL, and
            // logs the returned body.
            ret = httpsUtil.doPost(args.length > 0 ? args[0] : "https://www.google.com", map);
            logger.info("=========HttpsUtil=====" + ret + "\r\n==========");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
