/*
 * Sends API requests through ApiClient and turns the JSON replies into a success flag plus a
 * string for a ResponseCallback. requestData reuses one shared client and cancels it before each
 * new request, and handleUrlResponse checks "errCode" and pulls out "url". requestCategories uses
 * a fresh client, and handleHomeResponse checks "status" and asks JsonParser.parseLiveLink for a
 * link, which also stores the channel in MyApplication. Endpoints are built by prefixing the API
 * URL held in MyApplication, so JsonParser.saveAppConfig must have stored it before buildUrl
 * yields a full address.
 */
package app.content;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import app.callback.ResponseCallback;
import vn.galnodex.ntvgosmart.R;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.AppConfig;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

public class ContentLoader {
    /**
     * Shared client used only by requestData and cancelRequests. It is created lazily on the first
     * requestData call with that call's context, and the contexts of later calls are not used for
     * it.
     */
    private static ApiClient apiClient;

    /**
     * Sends the item's id, content type and, when an app config is loaded, its style to the
     * "article/view" endpoint. Both callback methods are empty, so the reply does not reach the
     * caller.
     */
    public static void reportArticleView(Context context, ItemNews item) {
        RequestParams params = new RequestParams();
        params.put("id", String.valueOf(item.getId()));
        params.put("content_type", String.valueOf(item.getContentType()));
        AppConfig appConfig = MyApplication.getInstance().getAppConfig();
        if (appConfig != null) {
            params.put("style", appConfig.getStyle());
        }
        // A new client is made for each call, so cancelRequests does not reach this request.
        ApiClient apiClient = new ApiClient(context);
        apiClient.request(
            false, buildUrl("article/view"), params,
            new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int status) {
                    // not implemented
                }
                @Override
                public void onSuccess(int status, String response) {
                    // not implemented
                }
            }
        );
    }

    /**
     * Reaches only the shared client used by requestData; the per-call clients in
     * reportArticleView and requestCategories are not touched.
     */
    public static void cancelRequests() {
        if (apiClient != null) {
            apiClient.cancel();
        }
    }

    public static void requestData(final Context context, final String url, final ResponseCallback callback) {
        if (apiClient == null) {
            apiClient = new ApiClient(context);
        }
        // Runs after the lazy creation, so a client always exists here. It asks the shared client
        // to cancel whatever it still has pending before the new request is issued.
        cancelRequests();
        // The url is used exactly as given, with no parameters, and is not passed through
        // buildUrl.
        apiClient.request(
            false, url, null,
            new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int status) {
                    if (callback != null)
                        callback.onResult(
                            false,
                            context.getString(R.string.msg_network_error)
                        );
                }

                @Override
                public void onSuccess(int status, String response) {
                    handleUrlResponse(context, response, callback);
                }
            }
        );
    }

    /**
     * Requests "category" with native=1 and the given type. The same type later decides in
     * parseLiveLink whether the channel it finds is stored as the live or the radio channel.
     */
    public static void requestCategories(final Context context, final String type, final ResponseCallback callback) {
        ApiClient apiClient = new ApiClient(context);
        RequestParams params = new RequestParams();
        params.put("native", "1");
        params.put("type", type);
        apiClient.request(
            false, buildUrl("category"), params,
            new ApiClient.ApiCallback() {
                @Override
                public void onFailure(int status) {
                    if (callback != null)
                        callback.onResult(
                            false,
                            context.getString(R.string.msg_network_error)
                        );
                }

                @Override
                public void onSuccess(int status, String response) {
                    handleHomeResponse(context, type, response, callback);
                }
            }
        );
    }

    /**
     * Every path calls the callback at most once, and only when it is non-null. It passes false
     * with a message for blank input, an "errCode" other than 1, a blank "url" or malformed JSON,
     * and true with the trimmed url otherwise.
     */
    private static void handleUrlResponse(Context context, String responseString, ResponseCallback callback) {
        if (MyApplication.getInstance().isBlank(responseString)) {
            if (callback != null)
                callback.onResult(
                    false,
                    context.getString(R.string.msg_empty_data)
                );
            return;
        }
        // Trimming before parsing lets replies padded with whitespace parse.
        responseString = responseString.trim();
        try {
            final JSONObject jsonObject = new JSONObject(responseString);
            // Báo lỗi hệ thống
            int errorCode = JsonParser.getInt(jsonObject, "errCode");
            // getInt gives 0 when "errCode" is missing, so such a reply counts as an error. The
            // message comes from "errMsg" and is null if that key is absent; for example,
            // {"errCode":0,"errMsg":"denied"} yields (false, "denied").
            if (errorCode != 1) {
                String errorMessage = JsonParser.getString(jsonObject, "errMsg");
                if (callback != null)
                    callback.onResult(
                        false,
                        errorMessage
                    );
                return;
            }
            // Check url response
            String url = JsonParser.getString(jsonObject, "url");
            if (MyApplication.getInstance().isBlank(url)) {
                if (callback != null)
                    callback.onResult(
                        false,
                        context.getString(R.string.msg_empty_data)
                    );
                return;
            }
            // Trả về đường dẫn live
            if (callback != null)
                callback.onResult(
                    true,
                    url.trim()
                );
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onResult(
                    false,
                    context.getString(R.string.msg_empty_data)
                );
        }
    }

    /**
     * Follows the same callback contract as handleUrlResponse, except that success means "status"
     * equals 200 and the error text comes from "msg".
     */
    private static void handleHomeResponse(Context context, String type, String responseString, ResponseCallback callback) {
        if (MyApplication.getInstance().isBlank(responseString)) {
            if (callback != null)
                callback.onResult(
                    false,
                    context.getString(R.string.msg_empty_data)
                );
            return;
        }
        responseString = responseString.trim();
        try {
            final JSONObject jsonObject = new JSONObject(responseString);
            // Báo lỗi hệ thống
            int status = JsonParser.getInt(jsonObject, "status");
            // A missing "status" reads as 0 and so counts as a failure.
            if (status != 200) {
                String message = JsonParser.getString(jsonObject, "msg");
                if (callback != null)
                    callback.onResult(
                        false,
                        message
                    );
                return;
            }
            // Parse response data
            String url = JsonParser.parseLiveLink(jsonObject, type);
            // Trả về đường dẫn live
            if (callback != null)
                callback.onResult(
                    true,
                    url
                );
        } catch (JSONException e) {
            e.printStackTrace();
            if (callback != null)
                callback.onResult(
                    false,
                    context.getString(R.string.msg_empty_data)
                );
        }
    }

    /**
     * The endpoint is appended without a separator, so the prefix from getApiUrl must end with one.
     * For example, a base ending in "/" plus "category".
     */
    public static String buildUrl(String endPoint) {
        return MyApplication.getInstance().getApiUrl() + endPoint;
    }
}
