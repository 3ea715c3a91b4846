/*
 * Converts API JSON into the app's model objects and stores configuration and the current channels
 * on MyApplication. The get helpers never throw: a missing key, a JSON null or an unreadable value
 * gives false, 0 or null, so callers test the result instead of catching. The list parsers build
 * on the single-item parsers and stop at the first element that is not an object, returning what
 * they collected so far. saveAppConfig and parseLiveLink write to MyApplication, and
 * ContentLoader.buildUrl then reads the API URL stored there.
 */
package app.content;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.AppConfig;
import vn.galnodex.ntvgosmart.model.Category;
import vn.galnodex.ntvgosmart.model.ItemChannel;
import vn.galnodex.ntvgosmart.model.ItemHomeCategory;
import vn.galnodex.ntvgosmart.model.ItemNews;
import vn.galnodex.ntvgosmart.model.ItemOption;
import vn.galnodex.ntvgosmart.model.ItemSchedule;
import vn.galnodex.ntvgosmart.model.StreamItem;

public class JsonParser {
    /**
     * True only when both arguments are non-null and the key maps to something other than JSON
     * null. Every getter checks this first, so a null object is never dereferenced.
     */
    private static boolean isPresent(JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null) return false;
        if (!jsonObject.has(key)) return false;
        return !jsonObject.isNull(key);
    }

    /**
     * org.json also accepts the strings "true" and "false" in any case. Any other value is logged
     * and gives false.
     */
    public static boolean getBoolean(JSONObject jsonObject, String key) {
        if (!isPresent(jsonObject, key)) return false;
        try {
            return jsonObject.getBoolean(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Numeric values are coerced, so 2.9 gives 2 and the string "200" gives 200. A value that
     * can't be read as a number gives 0, which callers cannot tell apart from a real 0.
     */
    public static int getInt(JSONObject jsonObject, String key) {
        if (!isPresent(jsonObject, key)) return 0;
        try {
            return jsonObject.getInt(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns null instead of throwing when the text is not a valid JSON array.
     */
    public static JSONArray parseArray(String data) {
        try {
            return new JSONArray(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONArray getArray(JSONObject jsonObject, String key) {
        if (!isPresent(jsonObject, key)) return null;
        try {
            return jsonObject.getJSONArray(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject parseObject(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static JSONObject getObject(JSONObject jsonObject, String key) {
        if (!isPresent(jsonObject, key)) return null;
        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Non-string values are converted to text, so the number 5 comes back as "5". Only a missing
     * key or a null value gives null.
     */
    public static String getString(JSONObject jsonObject, String key) {
        if (!isPresent(jsonObject, key)) return null;
        try {
            return jsonObject.getString(key);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes to MyApplication in this order: player headers, the AppConfig, the API key, the
     * override key, then the API URL. Any field missing from the JSON is stored as null. A null
     * argument leaves all settings unchanged.
     */
    public static void saveAppConfig(JSONObject configObject) {
        if (configObject == null) return;
        // Parse json data
        String appId = getString(configObject, "app_id");
        String appName = getString(configObject, "app_name");
        String logo = getString(configObject, "logo");
        String background = getString(configObject, "background");

        String bgHeader = getString(configObject, "bg_header");
        String launchImage = getString(configObject, "bg_launch_tv");
        String videoView = getString(configObject, "video_view");
        String info = getString(configObject, "info");
        String linkShare = getString(configObject, "link_share");

        String secretKey = getString(configObject, "secret_key");
        String apiUrl = getString(configObject, "api_url");
        // The player header list is replaced on every call. Without a "header_player" array it
        // becomes empty rather than keeping the old list.
        ArrayList<Category> headers = new ArrayList<>();
        JSONArray jsonArray = getArray(configObject, "header_player");
        if(jsonArray != null) {
            // An element that is not an object is logged and skipped and the loop continues,
            // unlike the list parsers below, which stop. A missing "key" or "value" gives a
            // Category with null in that slot.
            for(int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    headers.add(new Category(
                        getString(jsonObject, "key"),
                        getString(jsonObject, "value")
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        MyApplication.getInstance().setPlayerHeaders(headers);

        // Save config
        AppConfig appConfig = new AppConfig(
            appId, appName, logo, background,
            bgHeader, launchImage, videoView, info, linkShare
        );
        MyApplication.getInstance().setAppConfig(appConfig);

        // Save api key and api url
        MyApplication.getInstance().setApiKey(appId);
        MyApplication.getInstance().setOverrideApiKey(secretKey);
        // buildUrl prepends the "api_url" value to every endpoint.
        MyApplication.getInstance().setApiUrl(apiUrl);
    }

    /**
     * Numbers default to 0, strings to null and "is_live" to false when absent. The JSON key
     * "name" supplies the title and "info" the description.
     */
    public static ItemHomeCategory parseHomeCategory(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        int id             = getInt(jsonObject, "id");
        int style          = getInt(jsonObject, "style");
        String description = getString(jsonObject, "info");
        String type        = getString(jsonObject, "type");
        String title       = getString(jsonObject, "name");
        String thumbnail   = getString(jsonObject, "image");
        String url         = getString(jsonObject, "url");
        String alias       = getString(jsonObject, "alias");
        String channel     = getString(jsonObject, "channel");
        String webview     = getString(jsonObject, "webview");
        String banner      = getString(jsonObject, "banner");
        boolean live       = getBoolean(jsonObject, "is_live");
        return new ItemHomeCategory(id, style, description, title, thumbnail, type, url, alias, channel, webview, banner, live);
    }

    /**
     * parseHomeCategory returns null only for a null object, and getJSONObject throws instead of
     * returning null, so the list holds no nulls. A non-object element ends the loop, and the
     * earlier items are kept.
     */
    public static ArrayList<ItemHomeCategory> parseHomeCategories(JSONArray jsonArray) {
        if (jsonArray == null) return null;
        ArrayList<ItemHomeCategory> arrayList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                ItemHomeCategory item = parseHomeCategory(jsonObject);
                arrayList.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arrayList;
    }

    /**
     * Stops on a non-object element in the same way. The null check skips any entry that parseNews
     * rejects.
     */
    public static ArrayList<ItemNews> parseNewsList(JSONArray jsonArray) {
        if (jsonArray == null) return null;
        ArrayList<ItemNews> arr = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                ItemNews item = parseNews(object);
                if (item == null) continue;
                arr.add(item);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return arr;
    }

    public static ItemNews parseNews(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        // Default data
        String id = getString(jsonObject, "id");
        String category_id = getString(jsonObject, "category_id");
        String title = getString(jsonObject, "title");
        String sapo = getString(jsonObject, "sapo");
        String thumbnail = getString(jsonObject, "image");
        String gallery = getString(jsonObject, "gallery");
        String webview = getString(jsonObject, "webview");

        // json object
        JSONObject category = getObject(jsonObject, "category");
        // These start empty, so the item gets "" rather than null when there is no "category"
        // object.
        String category_name = "";
        String parent_id = "";

        // Extra data
        String createAt = getString(jsonObject, "publishDate");
        String views = getString(jsonObject, "views");
        String content = getString(jsonObject, "fulltext");
        String comment = getString(jsonObject, "comment");

        String file  = getString(jsonObject, "file");
        String type  = getString(jsonObject, "type");
        String iconType = getString(jsonObject, "icon_type");
        String url   = getString(jsonObject, "url");
        String youtubeUrl = getString(jsonObject, "youtube_url");

        String timeAgo = getString(jsonObject, "timeago");
        String contentType = getString(jsonObject, "content_type");
        String cardType = getString(jsonObject, "card_type");

        String relates = getString(jsonObject, "relates");

        // Values from the nested "category" object override top-level ones. For example,
        // {"category_id":"3","category":{"id":"7","name":"News"}} gives category id "7" and name
        // "News". parent_id is assigned directly, so it becomes null when the object lacks
        // "parent_id".
        if(category != null) {
            String tmp = getString(category, "name");
            if(tmp != null) {
                category_name = tmp;
            }
            tmp = getString(category, "id");
            if(tmp != null) {
                category_id = tmp;
            }

            parent_id = getString(category, "parent_id");
        }

        return new ItemNews(
            id, thumbnail, title, sapo, content, views,
            comment, file, type, url, youtubeUrl,
            timeAgo, parent_id, category_id, category_name, relates,
            createAt, contentType, webview, iconType, gallery, cardType
        );
    }

    /**
     * Each element becomes an ItemSchedule, with fields read from the keys as written: "sync" is
     * the replay flag, "code" and "frame" are the start and end, and "api_url" is the content id.
     * A missing "sync" gives 0.
     */
    public static ArrayList<ItemSchedule> parseSchedules(JSONArray jsonArray) {
        if (jsonArray == null) return null;
        ArrayList<ItemSchedule> items = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String id               = getString(jsonObject, "item_id");
                int replayFlag          = getInt(jsonObject, "sync");
                String startTime        = getString(jsonObject, "code");
                String endTime          = getString(jsonObject, "frame");
                String name             = getString(jsonObject, "program");
                String description      = getString(jsonObject, "description");
                boolean live            = getBoolean(jsonObject, "live");
                boolean playback        = getBoolean(jsonObject, "playback");
                String contentId        = getString(jsonObject, "api_url");

                String link = getString(jsonObject, "live_url");
                items.add(new ItemSchedule(
                    id, replayFlag, startTime, endTime, name, description,
                    live, playback, contentId, link
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Takes raw JSON text and returns null for blank input or input that is not an array;
     * otherwise it returns a list that may be empty. Entries without a "language" or "src" value
     * are skipped.
     */
    public static ArrayList<ItemOption> parseSubtitles(String data) {
        if(MyApplication.getInstance().isBlank(data)) return null;
        JSONArray jsonArray = parseArray(data);
        if(jsonArray == null) return null;
        ArrayList<ItemOption> items = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String code = getString(jsonObject, "language");
                String url = getString(jsonObject, "src");
                if(MyApplication.getInstance().isBlank(code) || MyApplication.getInstance().isBlank(url)) continue;
                // The name is the language as written in that same language; for example, code
                // "fr" gives "français". If that name is blank, the code itself is used.
                Locale locale = new Locale(code);
                String name = locale.getDisplayLanguage(locale);
                if(MyApplication.getInstance().isBlank(name)) name = code;
                items.add(new ItemOption(
                    name, code, url
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

    /**
     * Reads the nested "config" object and returns null when it is absent or empty. A missing
     * "version" gives 0.
     */
    public static StreamItem parseAppUpdate(JSONObject jsonObject) {
        if(jsonObject == null) return null;
        JSONObject data = getObject(jsonObject, "config");
        if(data == null || data.length() == 0) return null;
        int version = getInt(data, "version");
        String url = getString(data, "url");
        String title = getString(data, "title");
        String message = getString(data, "message");
        boolean update = getBoolean(data, "is_update");
        return new StreamItem(
            version, title, message, url, update
        );
    }

    /**
     * Walks "result" then "data" and returns the link of the first channel in the first row whose
     * "channel" array is non-empty; rows without channels are skipped. A missing "result" gives a
     * null object, which getArray turns into null. Only "live" and "radio" store the channel on
     * MyApplication; any other type just returns the link.
     */
    public static String parseLiveLink(JSONObject jsonObject, String type) {
        if(jsonObject == null) return null;
        JSONArray row = getArray(getObject(jsonObject, "result"), "data");
        if(row == null || row.length() == 0) return null;
        try {
            for (int i = 0; i < row.length(); i++) {
                JSONObject obj = row.getJSONObject(i);
                String id = getString(obj, "id");
                JSONArray channel = getArray(obj, "channel");
                if(channel == null || channel.length() == 0) continue;
                JSONObject object = channel.getJSONObject(0);
                String link = getString(object, "link");
                String api_id = getString(object, "id");
                String api_name = getString(object, "name");
                String api_image = getString(object, "image");
                String api_thumb = getString(object, "thumb");
                // The row's id is passed along with the channel's own id.
                ItemChannel channelItem = new ItemChannel(api_id, api_name, api_image, "", link, id);
                channelItem.setThumb(api_thumb);
                if(type.equals("live")) {
                    MyApplication.getInstance().setCurrentChannel(channelItem);
                } else if(type.equals("radio")) {
                    MyApplication.getInstance().setRadioChannel(channelItem);
                }
                return link;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
