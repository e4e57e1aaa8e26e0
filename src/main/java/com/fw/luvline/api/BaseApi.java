/*
 * Wraps one Volley RequestQueue behind a static instance and builds the app's HTTP requests on it.
 * init(queue) creates and registers the instance that get() returns. The host comes from the
 * ApiConfig given to setGlobalConfig, or from updateHost. Api objects hold a relative path and
 * ordered post keys, and they join the current host on each getApiUrl call. Callers pair an Api's
 * keys with values by position, often built with ParamValuesBuilder, and the request methods turn
 * them into a JSON body, a form-encoded body, a Gson-parsed object or raw bytes. Every method that
 * enqueues a request first sets an AppRetryPolicy on it.
 */
package com.fw.luvline.api;

import android.graphics.Bitmap;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.MultipartRequest;
import com.fw.luvline.commonUtils.AppLog;
import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * BaseApi for volley Http Request
 */
public class BaseApi {
    /**
     * Common request tag
     */
    private final String COMMON_TAG = "COMMON_TAG";

    /**
     * Set only by the private constructor. Every request method adds to this queue, so init must
     * run before any of them.
     */
    private RequestQueue mQueue;
    /**
     * Holds the instance from the latest init call. Each init replaces it, and get() returns null
     * until the first init.
     */
    private static BaseApi sInstance;
    /**
     * Static, and read on every Api.getApiUrl call rather than when an Api is built. Existing Api
     * objects therefore follow later host changes.
     */
    private static String sApiHost;

    /**
     * Starts as an empty config whose URL is null until setUrl is called or the config is
     * replaced.
     */
    private static ApiConfig sConfig = new ApiConfig();

    static ApiConfig getConfig() {
        return sConfig;
    }


    /**
     * Replaces the config and copies its URL into the host at once. Calling this before init
     * matters, because the constructor reads the host from whatever config is current at that
     * moment.
     */
    public static void setGlobalConfig(ApiConfig config) {
        sConfig = config;
        sApiHost = getConfig().getUrl();
    }


    /**
     * Do not allow empty constructor called others
     */
    protected BaseApi() {
    }

    /**
     * Init Base APi with app string queue
     *
     * @param queue
     */
    private BaseApi(RequestQueue queue) {
        // mQueue is always null on a freshly constructed object, so only the assignment below has
        // any effect.
        if (mQueue != null) {
            mQueue = null;
        }
        mQueue = queue;
        // Re-reads the host from the config, so init overwrites any host set earlier through
        // updateHost.
        sApiHost = getConfig().getUrl();
        // The constructor registers itself, which is how init publishes the instance without
        // returning it.
        sInstance = this;
    }

    public RequestQueue getQueue() {
        return mQueue;
    }

    public void cancelAll() {
        // The filter accepts every request, so this cancels all requests in the queue whatever
        // their tag, including ones added outside this class.
        mQueue.cancelAll(new RequestQueue.RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                return true;
            }
        });
    }

    /**
     * Init api with request queue
     *
     * @param queue
     */
    public static void init(RequestQueue queue) {
        // The new object is kept only through sInstance, which the constructor sets. Calling init
        // again replaces the instance and its queue for every later get() caller.
        new BaseApi(queue);
    }


    /**
     * Change host URL while app running
     *
     * @param apiHost
     */
    protected static void updateHost(String apiHost) {
        // Changes only the host string and leaves sConfig as it is, so a later init or
        // setGlobalConfig resets the host to the config URL.
        sApiHost = apiHost;
    }

    /**
     * Get instance for BaseAPi
     *
     * @return
     */
    public static synchronized BaseApi get() {
        // Returns null before init has been called.
        return sInstance;
    }

    /**
     * Read by the no-argument AppRetryPolicy constructor each time a policy is built. A new value
     * therefore affects only requests created after setRequestTimeOut, not ones already queued.
     */
    private int mRequestTimeOutMs = 15000;

    public void setRequestTimeOut(int timeout) {
        mRequestTimeOutMs = timeout;
    }

    /**
     * A class to wrap a {@code Api} URL and its post parameter keys, optionally prefixed with the host URL
     *
     * @see Api
     */
    public static class Api {
        /**
         * Path relative to the host, or a full URL when isUseHost is false.
         */
        private String mmApiUrl;
        /**
         * Ordered parameter names. Index i pairs with value i in every array or builder that these
         * keys are matched against. Null when the Api takes no parameters.
         */
        private String[] mmPostKeyArray;
        private boolean isUseHost = true;

        /**
         * Constructs a BaseApi result which is not parameterized.
         *
         * @param api      The API URL to use
         */
        public Api(String api) {
            initValues(api, true, null);
        }

        public Api(String api, boolean useHostUrl) {
            initValues(api, useHostUrl, null);
        }

        /**
         * Constructs a parameterized BaseApi result.
         *
         * @param api      The API URL to use
         * @param postKey  Key of post parameters
         */
        public Api(String api, boolean useHostUrl, String... postKey) {
            initValues(api, useHostUrl, postKey);
        }

        public Api(String api, String... postKey) {
            initValues(api, true, postKey);
        }

        private void initValues(String api, boolean useHostUrl, String[] postKey) {
            isUseHost = useHostUrl;
            mmApiUrl = api;
            mmPostKeyArray = postKey;
        }

        /**
         * @return Api URL of this BaseApi result
         */
        public String getApiUrl() {
            // Builds the URL from the host current at call time, the path and a fragment of the
            // current milliseconds. For example, host "H/", path "login" and time 1234 give
            // "H/login#1234". The fragment sits after the path, so each call yields a different
            // URL string while the path stays the same.
            return (isUseHost ? sApiHost : "") + mmApiUrl + ("#" + System.currentTimeMillis());
        }

        /**
         * @return Api URL of this BaseApi without appending the current time in milliseconds.
         */
        public String getApiUrlWithoutAppendCurrentTimeMillis() {
            // Same host and path as getApiUrl, without the time fragment. This makes the result
            // stable across calls, and a query string can be appended to it.
            return (isUseHost ? sApiHost : "") + mmApiUrl;
        }

        /**
         * @return Post key string array of this BaseApi result
         */
        public String[] getPostKeyArray() {
            return mmPostKeyArray;
        }

        /**
         * @return Number of parameter needed by this BaseApi result
         */
        public int getParamCount() {
            // A null key array counts as zero parameters.
            return (mmPostKeyArray == null) ? 0 : mmPostKeyArray.length;
        }
    }

    /**
     * Builder class for building string data into string array format.
     */
    public static class ParamValuesBuilder {
        /**
         * Sentinel meaning no count was given, which turns off the size check in create and the
         * createParamString methods.
         */
        final private static int PARAMS_NUM_NOT_SPECIFY = -1;
        private int mmNumOfParams;
        private ArrayList<String> mmParamList;

        public ParamValuesBuilder() {
            setNumOfParams(PARAMS_NUM_NOT_SPECIFY);
            // setNumOfParams has already allocated the list, so this replaces it with another
            // empty one.
            mmParamList = new ArrayList<String>();
        }

        /**
         * With a count, create and the createParamString methods require exactly that many values.
         * A count below -1 makes the ArrayList constructor throw IllegalArgumentException.
         */
        public ParamValuesBuilder(int numOfParams) {
            setNumOfParams(numOfParams);
        }

        private void setNumOfParams(int numOfParams) {
            mmNumOfParams = numOfParams;
            if (numOfParams != PARAMS_NUM_NOT_SPECIFY) {
                mmParamList = new ArrayList<String>(numOfParams);
            } else {
                mmParamList = new ArrayList<String>();
            }
        }

        /**
         * Add a parameter into parameter pool
         *
         * @param string
         * @return
         */
        public ParamValuesBuilder add(String string) {
            // Order of calls is the order of values, and it must match the order of the Api's post
            // keys.
            mmParamList.add(string);
            return this;
        }

        /**
         * @return String array of parameter
         */
        public String[] create() {
            // With a fixed count, any other number of values throws. For example, a builder made
            // with 2 that receives 3 adds fails here.
            if ((mmNumOfParams != PARAMS_NUM_NOT_SPECIFY) && (mmParamList.size() != mmNumOfParams)) {
                throw new RuntimeException("Supplied parameters not match with required number of parameters");
            }
            // An unspecified count is fixed to the current size on the first create. If more
            // values are added after that, a second create, or a later createParamString, fails
            // the size check.
            if (mmNumOfParams == PARAMS_NUM_NOT_SPECIFY) {
                mmNumOfParams = mmParamList.size();
            }
            return mmParamList.toArray(new String[mmNumOfParams]);
        }

        /**
         * @return Encoded query string of the parameters, followed by the current time in milliseconds
         */
        public String createParamString(Api apiKeys) {
            // The size check applies only when a count was given. This method never fixes the
            // count itself, unlike create.
            if ((mmNumOfParams != PARAMS_NUM_NOT_SPECIFY) && (mmParamList.size() != mmNumOfParams)) {
                throw new RuntimeException("Supplied parameters not match with required number of parameters");
            }
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            for (int i = 0; i < mmParamList.size(); ++i) {
                // Keys are taken by position from the Api, so extra values beyond the key count
                // throw an index error. With values present, a null key array fails on the array
                // access. Fewer values than keys simply leave the trailing keys out.
                params.add(new BasicNameValuePair(apiKeys.getPostKeyArray()[i], mmParamList.get(i)));
            }
            // URLEncodedUtils form-encodes and joins the pairs with '&'. For example, keys
            // {"id","q"} with values {"7","a b"} and time 1234 give "?id=7&q=a+b#1234".
            return "?" + URLEncodedUtils.format(params, "utf-8") + "#" + System.currentTimeMillis();
        }

        /**
         * @return Encoded query string of the parameters
         */
        public String createParamStringWithoutTimeMillis(Api apiKeys) {
            if ((mmNumOfParams != PARAMS_NUM_NOT_SPECIFY) && (mmParamList.size() != mmNumOfParams)) {
                throw new RuntimeException("Supplied parameters not match with required number of parameters");
            }
            List<NameValuePair> params = new LinkedList<NameValuePair>();
            for (int i = 0; i < mmParamList.size(); ++i) {
                params.add(new BasicNameValuePair(apiKeys.getPostKeyArray()[i], mmParamList.get(i)));
            }
            // Same encoding as createParamString without the time fragment. For example, keys
            // {"id"} with value {"7"} give "?id=7".
            return "?" + URLEncodedUtils.format(params, "utf-8");
        }
    }

    /**
     * Collects arbitrary objects in order and serialises them together as one JSON array.
     */
    public static class DataJsonBuilder {
        private ArrayList<Object> mmPostDatas;

        public DataJsonBuilder() {
            setupPostDatas(0);
        }

        public DataJsonBuilder(int numOfData) {
            setupPostDatas(numOfData);
        }

        private void setupPostDatas(int numOfKeys) {
            // Zero means no initial capacity is given, so the list starts with the default
            // capacity.
            if (numOfKeys != 0) {
                mmPostDatas = new ArrayList<Object>(numOfKeys);
            } else {
                mmPostDatas = new ArrayList<Object>();
            }
        }

        public DataJsonBuilder add(Object dataObject) {
            mmPostDatas.add(dataObject);
            return this;
        }

        public String create() {
            // Produces a JSON array in insertion order. For example, add("a").add(3) gives
            // ["a",3].
            return new Gson().toJson(mmPostDatas, ArrayList.class);
        }
    }

    /**
     * Replaces any retry policy on the request with a fresh default AppRetryPolicy. It does not
     * set a tag, so cancelling by tag will not reach this request.
     */
    public Request<?> runRequest(Request<?> request) {
        request.setRetryPolicy(new AppRetryPolicy());
        return mQueue.add(request);
    }

    /**
     * A null value array returns null, and JsonObjectRequest then sends no JSON body at all rather
     * than an empty object.
     */
    private JSONObject getRequestBody(Api api, String[] paramValues) {
        if (paramValues != null) {
            JSONObject requestBody = new JSONObject();
            String[] postKeyArray = api.getPostKeyArray();
            // Iterates over the keys, so values past the key count are dropped. A shorter value
            // array raises an index error that is caught here, leaving only the keys before it in
            // the body. A null key array leaves the body empty.
            int count = (postKeyArray == null) ? 0 : postKeyArray.length;
            for (int index = 0; index < count; index++) {
                try {
                    requestBody.put(postKeyArray[index], paramValues[index]);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // The whole body, every value included, goes to AppLog.e before it is returned.
            AppLog.e(requestBody.toString());
            return requestBody;
        }

        return null;
    }

    /**
     * isPostJsonObject chooses between two body formats. When true, the values go in a JSON object
     * body and the overrides below defer to JsonObjectRequest. When false, the JSON body is null
     * and the overrides send the same key/value pairs form-encoded instead.
     */
    private JsonObjectRequest getJsonObjectRequest(int type, Api api, String[] paramValues, boolean isPostJsonObject, Listener<JSONObject> listener, ErrorListener errorListener) {
        JsonObjectRequest request = new JsonObjectRequest(type, api.getApiUrl(), isPostJsonObject ? getRequestBody(api, paramValues) : null, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                if (isPostJsonObject) {
                    return super.getParams();
                } else {
                    Map<String, String> params = new HashMap<String, String>();
                    String[] postKeyArray = api.getPostKeyArray();
                    int count = (postKeyArray == null) ? 0 : postKeyArray.length;

                    for (int index = 0; index < count; index++) {
                        // Unlike getRequestBody, there is no guard on the values here. When keys
                        // exist, paramValues must be non-null and at least as long as the key
                        // array.
                        params.put(postKeyArray[index], paramValues[index]);
                    }

                    return params;
                }
            }

            @Override
            public byte[] getBody() {
                byte[] body;
                // The JSON branch keeps JsonObjectRequest's own body, built from the object handed
                // to the constructor.
                if (isPostJsonObject) {
                    body = super.getBody();
                } else {
                    Map<String, String> params = null;
                    try {
                        params = getParams();
                    } catch (AuthFailureError e) {
                        e.printStackTrace();
                    }
                    // No keys means no body. An empty map is never sent as an empty form.
                    if ((params != null) && (params.size() > 0)) {
                        body = encodeParameters(params, getParamsEncoding());
                    } else {
                        body = null;
                    }
                }

                return body;
            }

            // Joins each entry as key=value followed by '&', so {"id":"7"} becomes "id=7&" with a
            // trailing ampersand. The keys come from a HashMap, so their order is unspecified.
            private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
                StringBuilder encodedParams = new StringBuilder();
                try {
                    for (Entry<String, String> entry : params.entrySet()) {
                        encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                        encodedParams.append('=');
                        encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                        encodedParams.append('&');
                    }
                    return encodedParams.toString().getBytes(paramsEncoding);
                } catch (UnsupportedEncodingException uee) {
                    // An unknown charset name becomes an unchecked exception, which the caller's
                    // getBody does not catch.
                    throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
                }
            }

            @Override
            public String getBodyContentType() {
                // The content type must match the body chosen in getBody. Otherwise the server
                // would receive form data labelled as JSON, or the reverse.
                return isPostJsonObject ? super.getBodyContentType() : "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };

        // The retry policy is set here, and the public callers then add a tag before enqueuing.
        request.setRetryPolicy(new AppRetryPolicy());
        return request;
    }

    /**
     * @param TAG Tag for this volley request
     * @param api BaseAPI API
     * @param parameters api params value
     * @param listener listener of this request.
     * @param errorListener error listener of this request.
     * @return request object
     */
    public Request<?> postJsonObjectRequest(String TAG, Api api, String[] parameters,
                                            Listener<JSONObject> listener, ErrorListener errorListener) {
        // Passes false, so this overload sends the parameters form-encoded, not as a JSON body.
        return postJsonObjectRequest(TAG, api, parameters, false, listener, errorListener);
    }

    /**
     * @param api BaseAPI API
     * @param parameters api params value
     * @param listener   refer to volley library
     * @param errorListener  refer to volley library
     * @return Request
     */
    public Request<?> postJsonObjectRequest(Api api,
                                            String[] parameters,
                                            Listener<JSONObject> listener,
                                            ErrorListener errorListener) {
        // Uses the shared COMMON_TAG, so any cancel by that tag also reaches every other request
        // made through the untagged overloads.
        return postJsonObjectRequest(COMMON_TAG, api, parameters, false, listener, errorListener);
    }

    /**
     * @param TAG   Tag for this volley request
     * @param url   request URL
     * @param listener  refer to volley library
     * @param errorListener refer to volley library
     * @return Request
     */
    public Request<?> getJsonObjectRequest(String TAG, String url,
                                           Listener<JSONObject> listener,
                                           ErrorListener errorListener) {
        // Volley's JsonObjectRequest picks GET when the JSON body is null. The URL is used as
        // given, with no host prefix or time fragment.
        Request<?> request = new JsonObjectRequest(url, null, listener, errorListener);
        request.setTag(TAG);
        request.setRetryPolicy(new AppRetryPolicy());
        return mQueue.add(request);
    }

    /**
     * @param url   request URL
     * @param listener  refer to volley library
     * @param errorListener refer to volley library
     * @return Request
     */
    public Request<?> getJsonObjectRequest(String url,
                                           Listener<JSONObject> listener,
                                           ErrorListener errorListener) {
        return getJsonObjectRequest(COMMON_TAG, url, listener, errorListener);
    }

    /**
     * @param TAG   Tag for this volley request
     * @param api    BaseAPI API
     * @param parameters api params value
     * @param useJsonObjectRequest send the parameters as a JSON body instead of form encoded
     * @param listener  refer to volley library
     * @param errorListener refer to volley library
     * @return Request
     */
    public Request<?> postJsonObjectRequest(String TAG, Api api,
                                            String[] parameters, boolean useJsonObjectRequest,
                                            Listener<JSONObject> listener, ErrorListener errorListener) {
        // The tag is set after construction but before the request is queued, so it is in place
        // before any cancel by tag can reach the request.
        Request<?> req = getJsonObjectRequest(Method.POST, api, parameters, useJsonObjectRequest, listener, errorListener);
        req.setTag(TAG);
        return mQueue.add(req);
    }

    /**
     * Uses a multipart request to upload a file
     *
     * @param api     BaseAPI API
     * @param response response listener
     * @param errorListener error listener
     * @param file file to upload
     * @param nameValuePairs
     * @return Request
     */
    public Request<?> postUploadRequest(Api api,
                                        Listener<String> response,
                                        ErrorListener errorListener,
                                        File file,
                                        List<NameValuePair> nameValuePairs) {
        Request<?> request = new MultipartRequest(api.getApiUrl(), errorListener, response, file, nameValuePairs);
        // One policy instance is shared by every upload and image request from this BaseApi. Its
        // retry count keeps growing across requests, but with zero retries each failure ends its
        // own request anyway.
        request.setRetryPolicy(mUploadImageRetryPolicy);
        return mQueue.add(request);
    }

    /**
     * @param url      upload URL
     * @param response response listener
     * @param errorListener error listener
     * @param file     file to upload
     * @param nameValuePairs
     * @return Request
     */
    public Request<?> postUploadRequest(String url,
                                        Listener<String> response,
                                        ErrorListener errorListener,
                                        File file,
                                        List<NameValuePair> nameValuePairs) {
        Request<?> request = new MultipartRequest(url, errorListener, response, file, nameValuePairs);
        request.setRetryPolicy(mUploadImageRetryPolicy);
        return mQueue.add(request);
    }

    /**
     * @param imageUrl image ur
     * @param maxWidth maxWidth of this image
     * @param maxHeight maxHeight of this image
     * @param response  response listener
     * @param errorListener error listener
     * @return Request
     */
    public Request<?> sendImageRequest(String imageUrl, int maxWidth, int maxHeight,
                                       Listener<Bitmap> response,
                                       ErrorListener errorListener) {
        // A null decode config leaves Bitmap decoding at Volley's default. This request reuses the
        // 60-second upload policy.
        Request<?> request = new ImageRequest(imageUrl, response, maxWidth, maxHeight, null, errorListener);

        request.setRetryPolicy(mUploadImageRetryPolicy);

        return mQueue.add(request);
    }

    /**
     * @param api   api
     * @param parameters    api params
     * @param listener  refer to volley library
     * @param errorListener refer to volley library
     * @return Request
     */
    public Request<?> postByteRequest(Api api,
                                      String[] parameters,
                                      Listener<byte[]> listener,
                                      ErrorListener errorListener) {
        // The response body is handed to the listener as raw bytes, with no parsing.
        Request<?> request = new ByteRequest(api, parameters, listener, errorListener);
        request.setRetryPolicy(new AppRetryPolicy());
        return mQueue.add(request);
    }

    /**
     * @param api    post RequestAPI
     * @param parameters    post params
     * @param listener  refer to volley library
     * @param errorListener refer to volley library
     * @param targetClass   target Class
     * @return Request
     */
    public Request<?> postObjectRequest(Api api,
                                        String[] parameters,
                                        Listener<Object> listener,
                                        ErrorListener errorListener,
                                        Class targetClass) {
        // The listener receives an instance of targetClass parsed from the response JSON, or the
        // error listener gets a ParseError.
        Request<?> request = new ObjectRequest(api, parameters, listener, errorListener, targetClass);
        request.setRetryPolicy(new AppRetryPolicy());
        return mQueue.add(request);
    }

    /**
     * @param url   final URL Url
     * @param listener  response listener
     * @param errorListener response error listener
     * @return Request
     */
    public Request<?> longpollingRequest(String url,
                                         Listener<JSONObject> listener,
                                         ErrorListener errorListener) {
        Request<?> request = new JsonObjectRequest(Method.GET, url, null, listener, errorListener);
        // Uses the shared 40-second policy with no retries, which gives long-poll responses more
        // time than the 15-second default.
        request.setRetryPolicy(mLongPollingRetryPolicy);
        return mQueue.add(request);
    }

    /**
     * Sends the caller's map form-encoded by POST to the timestamped Api URL. The Api's post keys
     * are ignored. A null or empty map sends no body.
     */
    public Request<?> postSpecialRequest(Api api,
                                         final HashMap<String, String> paramValues,
                                         Listener<JSONObject> listener,
                                         ErrorListener errorListener) {

        JsonObjectRequest request = new JsonObjectRequest(Method.POST, api.getApiUrl(), null, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // Returns the caller's map itself, so changes the caller makes before the body is
                // built are included.
                return paramValues;
            }

            @Override
            public byte[] getBody() {
                Map<String, String> params = null;
                try {
                    params = getParams();
                } catch (AuthFailureError e) {
                    e.printStackTrace();
                }
                return ((params != null) && (params.size() > 0)) ? encodeParameters(params, getParamsEncoding()) : null;
            }

            private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
                StringBuilder encodedParams = new StringBuilder();
                try {
                    for (Entry<String, String> entry : params.entrySet()) {
                        encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                        encodedParams.append('=');
                        encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                        encodedParams.append('&');
                    }
                    return encodedParams.toString().getBytes(paramsEncoding);
                } catch (UnsupportedEncodingException uee) {
                    throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
                }
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=" + getParamsEncoding();
            }
        };
        request.setRetryPolicy(new AppRetryPolicy());
        return mQueue.add(request);
    }


    /**
     * Holds the host URL used by {@code Api}
     *
     * @see Api
     */
    public static class ApiConfig {
        /**
         * Base URL that is placed in front of every Api whose isUseHost is true.
         */
        private String mUrl;

        public ApiConfig() {

        }

        public void setUrl(String _url) {
            mUrl = _url;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * Form-encoded POST request whose JSON response is parsed into the target class with Gson.
     */
    private static class ObjectRequest extends Request<Object> {
        private final Listener<Object> mmListener;
        private Api mmApi;
        private String[] mmParamValues;
        private Class mmTargetClass;

        public ObjectRequest(int method, Api api, String[] paramValues, Listener<Object> listener, ErrorListener errorListener, Class targetClass) {
            // The URL, time fragment included, is fixed when the request is built, so a later host
            // change does not affect it.
            super(method, api.getApiUrl(), errorListener);
            mmListener = listener;
            mmApi = api;
            mmParamValues = paramValues;
            mmTargetClass = targetClass;
        }

        public ObjectRequest(Api api, String[] paramValues, Listener<Object> listener, ErrorListener errorListener, Class targetClass) {
            this(Method.POST, api, paramValues, listener, errorListener, targetClass);
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> params = new HashMap<String, String>();
            String[] postKeyArray = mmApi.getPostKeyArray();
            // There is no null check here. A null key array, or null values when keys exist,
            // throws a NullPointerException, which getBody catches.
            for (int index = 0; index < postKeyArray.length; index++) {
                params.put(postKeyArray[index], mmParamValues[index]);
            }
            return params;
        }

        @Override
        public byte[] getBody() {
            Map<String, String> params = null;
            try {
                params = getParams();
            } catch (AuthFailureError e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                AppLog.d("no parameter will be set");
                e.printStackTrace();
            }
            return ((params != null) && (params.size() > 0)) ? encodeParameters(params, getParamsEncoding()) : null;
        }

        private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
            StringBuilder encodedParams = new StringBuilder();
            try {
                for (Entry<String, String> entry : params.entrySet()) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
                return encodedParams.toString().getBytes(paramsEncoding);
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
            }
        }

        @Override
        protected void deliverResponse(Object response) {
            mmListener.onResponse(response);
        }

        @Override
        protected Response<Object> parseNetworkResponse(NetworkResponse response) {
            byte[] responseDate = response.data;
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(responseDate);
            // Decodes the response with the request's parameter charset, not with any charset
            // named in the response headers.
            InputStreamReader inputStreamReader = new InputStreamReader(byteArrayInputStream, Charset.forName(getParamsEncoding()));
            Object returnObject;

            try {
                returnObject = new Gson().fromJson(inputStreamReader, mmTargetClass);
            } catch (Exception e) {
                // Any Gson failure, including malformed JSON or a type mismatch, goes to the error
                // listener as a ParseError instead of throwing on Volley's worker thread.
                return Response.error(new ParseError(e));
            }

            // The cache entry is derived from the response headers, so Volley caches this result
            // the way the server's headers allow.
            return Response.success(returnObject, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    private static class ByteRequest extends Request<byte[]> {
        private final Listener<byte[]> mmListener;
        private Api mmApi;
        private String[] mmParamValues;

        public ByteRequest(int method, Api api, String[] paramValues, Listener<byte[]> listener, ErrorListener errorListener) {
            // As with ObjectRequest, the timestamped URL is fixed at construction.
            super(method, api.getApiUrl(), errorListener);
            mmListener = listener;
            mmApi = api;
            mmParamValues = paramValues;
        }

        public ByteRequest(Api api, String[] paramValues, Listener<byte[]> listener, ErrorListener errorListener) {
            this(Method.POST, api, paramValues, listener, errorListener);
        }

        @Override
        protected Map<String, String> getParams() throws AuthFailureError {
            Map<String, String> params = new HashMap<String, String>();
            String[] postKeyArray = mmApi.getPostKeyArray();
            // A null key array leaves the map empty, so the request is sent with no body.
            int count = (postKeyArray == null) ? 0 : postKeyArray.length;
            for (int index = 0; index < count; index++) {
                // When keys exist, mmParamValues must be non-null and at least as long as the key
                // array, since nothing catches an error here.
                params.put(postKeyArray[index], mmParamValues[index]);
            }
            return params;
        }

        @Override
        public byte[] getBody() {
            Map<String, String> params = null;
            try {
                params = getParams();
            } catch (AuthFailureError e) {
                e.printStackTrace();
            }
            return ((params != null) && (params.size() > 0)) ? encodeParameters(params, getParamsEncoding()) : null;
        }

        private byte[] encodeParameters(Map<String, String> params, String paramsEncoding) {
            StringBuilder encodedParams = new StringBuilder();
            try {
                for (Entry<String, String> entry : params.entrySet()) {
                    encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                    encodedParams.append('=');
                    encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                    encodedParams.append('&');
                }
                return encodedParams.toString().getBytes(paramsEncoding);
            } catch (UnsupportedEncodingException uee) {
                throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
            }
        }

        @Override
        protected void deliverResponse(byte[] response) {
            mmListener.onResponse(response);
        }

        @Override
        protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
            // Passes the body bytes through unchanged, with no charset decoding.
            return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
        }
    }

    /**
     * Not static, so every instance needs an enclosing BaseApi. Its no-argument constructor reads
     * that instance's current timeout.
     */
    public class AppRetryPolicy implements RetryPolicy {
        /**
         * Zero retries means each request gets one attempt, and the first retry call ends it.
         */
        public static final int DEFAULT_MAX_RETRIES = 0;
        public static final float DEFAULT_BACKOFF_MULT = 1f;

        private int mCurrentTimeoutMs;
        private int mCurrentRetryCount;
        private final int mMaxNumRetries;
        private final float mBackoffMultiplier;

        public AppRetryPolicy() {
            // For example, with the default 15000 ms, each request built this way gets a 15-second
            // timeout, no retries and a multiplier of 1.
            this(mRequestTimeOutMs, DEFAULT_MAX_RETRIES, DEFAULT_BACKOFF_MULT);
        }

        public AppRetryPolicy(int initialTimeoutMs, int maxNumRetries, float backoffMultiplier) {
            mCurrentTimeoutMs = initialTimeoutMs;
            mMaxNumRetries = maxNumRetries;
            mBackoffMultiplier = backoffMultiplier;
        }

        @Override
        public int getCurrentTimeout() {
            return mCurrentTimeoutMs;
        }

        @Override
        public int getCurrentRetryCount() {
            return mCurrentRetryCount;
        }

        @Override
        public void retry(VolleyError error) throws VolleyError {
            // The count is raised before the check, so a request makes maxNumRetries retries after
            // its first attempt. With the defaults, the first call makes the count 1, 1 <= 0
            // fails, and the error is rethrown with no retry.
            mCurrentRetryCount++;
            // The compound assignment narrows the float result to int. With multiplier 1 the
            // timeout doubles (15000 becomes 30000). With 0.5 it grows by half (15000 becomes
            // 22500). With 0.0 it stays the same.
            mCurrentTimeoutMs += (mCurrentTimeoutMs * mBackoffMultiplier);
            if (!hasAttemptRemaining()) {
                throw error;
            }
        }

        protected boolean hasAttemptRemaining() {
            // Uses <= so that maxNumRetries counts retries only. For example, with 2 retries and
            // multiplier 1, the attempts run at 15000, 30000 and 60000 ms, and the third retry
            // call throws.
            return mCurrentRetryCount <= mMaxNumRetries;
        }
    }

    /**
     * One instance serves every long-poll request from this BaseApi. It has a 40-second timeout,
     * and with no retries and a multiplier of 0 the timeout never grows.
     */
    public final AppRetryPolicy mLongPollingRetryPolicy = new AppRetryPolicy(40000, 0, 0.0F);

    /**
     * Shared by uploads and image loads. It has a fixed 60-second timeout and no retries.
     */
    final AppRetryPolicy mUploadImageRetryPolicy = new AppRetryPolicy(60000, 0, 0.0F);
}
