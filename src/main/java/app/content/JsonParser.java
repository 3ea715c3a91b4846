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
     * A key counts as absent when it is missing or mapped to JSON null, so every getter below
     * returns its default instead of reading JSONObject.NULL.
     */
    private static boolean isPresent(JSONObject jsonObject, String key) {
        if (jsonObject == null || key == null) return false;
        if (!jsonObject.has(key)) return false;
        return !jsonObject.isNull(key);
    }

    /**
     * Returns false when the key is absent or the value is not a boolean, so callers cannot tell
     * false from missing.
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
     * Returns 0 when the key is absent or the value is not numeric. A status check against a
     * nonzero code therefore treats a missing field as failure.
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
     * Returns null for text that is not a JSON array, including an object at the top level.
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

    /**
     * Returns null for text that is not a JSON object.
     */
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
     * Every field is read even if absent, so missing values reach AppConfig and MyApplication as
     * null.
     */
    public static void saveAppConfig(JSONObject userObject) {
        if (userObject == null) return;
        // Parse json data
        String api_key = getString(userObject, "app_id");
        String user_status = getString(userObject, "app_name");
        String user_intro = getString(userObject, "logo");
        String user_image = getString(userObject, "background");

        String img_avatar = getString(userObject, "bg_header");
        String user_phone = getString(userObject, "bg_launch_tv");
        String user_address = getString(userObject, "video_view");
        String user_province = getString(userObject, "info");
        String content_about = getString(userObject, "link_share");

        String user_favorite = getString(userObject, "secret_key");
        String token = getString(userObject, "api_url");
        // The favorites list is replaced on every call. Without a "header_player" array it becomes
        // empty rather than keeping the old list.
        ArrayList<Category> categories = new ArrayList<>();
        JSONArray jsonArray = getArray(userObject, "header_player");
        if(jsonArray != null) {
            for(int i = 0; i < jsonArray.length(); i++) {
                // The try sits inside the loop, so a non-object entry is skipped and later entries
                // still load.
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    categories.add(new Category(
                        getString(jsonObject, "key"),
                        getString(jsonObject, "value")
                    ));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        MyApplication.getInstance().setFavorites(categories);

        // Save user
        AppConfig user = new AppConfig(
            api_key, user_status, user_intro, user_image,
            img_avatar, user_phone, user_address, user_province, content_about
        );
        MyApplication.getInstance().setUser(user);

        // Save user api key and token
        MyApplication.getInstance().setApiKey(api_key);
        MyApplication.getInstance().setOverrideApiKey(user_favorite);
        // setToken receives the "api_url" value, and buildUrl prepends whatever getToken returns.
        MyApplication.getInstance().setToken(token);
    }

    public static ItemHomeCategory parseHomeCategory(JSONObject jsonObject) {
        if (jsonObject == null) return null;
        int item_id        = getInt(jsonObject, "id");
        int style          = getInt(jsonObject, "style");
        String title       = getString(jsonObject, "info");
        String home_type   = getString(jsonObject, "type");
        String content     = getString(jsonObject, "name");
        String category_id = getString(jsonObject, "image");
        String post_id     = getString(jsonObject, "url");
        String order_id    = getString(jsonObject, "alias");
        String cat_ids     = getString(jsonObject, "channel");
        String daily_id    = getString(jsonObject, "webview");
        String promotion_link = getString(jsonObject, "banner");
        boolean is_live    = getBoolean(jsonObject, "is_live");
        return new ItemHomeCategory(item_id, style, title, content, category_id, home_type, post_id, order_id, cat_ids, daily_id, promotion_link, is_live);
    }

    /**
     * The try wraps the whole loop. The first non-object entry ends parsing, and the items read so
     * far are returned rather than null.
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
     * Parsing stops early in the same way as in parseHomeCategories, and null results from
     * parseNews are dropped.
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
        String size = getString(jsonObject, "gallery");
        String imageHotNews = getString(jsonObject, "webview");

        // json object
        JSONObject category = getObject(jsonObject, "category");
        String category_name = "";
        String parent_id = "";

        // Extra data
        String createAt = getString(jsonObject, "publishDate");
        String watches = getString(jsonObject, "views");
        String content = getString(jsonObject, "fulltext");
        String comment = getString(jsonObject, "comment");

        String file  = getString(jsonObject, "file");
        String type  = getString(jsonObject, "type");
        String score = getString(jsonObject, "icon_type");
        String url   = getString(jsonObject, "url");
        String captcha = getString(jsonObject, "youtube_url");

        String timeAgo = getString(jsonObject, "timeago");
        String bg      = getString(jsonObject, "content_type");
        String card    = getString(jsonObject, "card_type");

        String category_order = getString(jsonObject, "relates");

        // A nested "category" object overrides the top-level category id and supplies the name.
        // Without it, the name and parent_id stay "".
        if(category != null) {
            String tmp = getString(category, "name");
            if(tmp != null) {
                category_name = tmp;
            }
            tmp = getString(category, "id");
            if(tmp != null) {
                category_id = tmp;
            }

            // Unlike the name and id, parent_id is taken as is, so a category without it yields
            // null rather than "".
            parent_id = getString(category, "parent_id");
        }

        return new ItemNews(
            id, thumbnail, title, sapo, content, watches,
            comment, file, type, url, captcha,
            timeAgo, parent_id, category_id, category_name, category_order,
            createAt, bg, imageHotNews, score, size, card
        );
    }

    /**
     * One non-object entry stops the loop, and schedules parsed before it are still returned.
     */
    public static ArrayList<ItemSchedule> parseSchedules(JSONArray jsonArray) {
        if (jsonArray == null) return null;
        ArrayList<ItemSchedule> items = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String item_id          = getString(jsonObject, "item_id");
                int sync                = getInt(jsonObject, "sync");
                String code              = getString(jsonObject, "code");
                String frame            = getString(jsonObject, "frame");
                String title            = getString(jsonObject, "program");
                String summary          = getString(jsonObject, "description");
                boolean has_record      = getBoolean(jsonObject, "live");
                boolean has_playback    = getBoolean(jsonObject, "playback");
                String calendar        = getString(jsonObject, "api_url");

                String url = getString(jsonObject, "live_url");
                items.add(new ItemSchedule(
                    item_id, sync, code, frame, title, summary,
                    has_record, has_playback, calendar, url
                ));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return items;
    }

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
                // Entries missing a language or source are skipped instead of failing the whole
                // list.
                if(MyApplication.getInstance().isBlank(code) || MyApplication.getInstance().isBlank(url)) continue;
                Locale l = new Locale(code);
                // The language name is shown in that language itself. For example, code "fr" gives
                // "français".
                String name = l.getDisplayLanguage(l);
                // Falls back to the raw code when the locale yields no display name.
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

    public static StreamItem parseAppUpdate(JSONObject jsonObject) {
        if(jsonObject == null) return null;
        JSONObject data = getObject(jsonObject, "config");
        // An empty "config" object counts as no update, the same as a missing one.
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

    public static String parseLiveLink(JSONObject jsonObject, String type) {
        if(jsonObject == null) return null;
        // getObject yields null when "result" is missing, and getArray then returns null, so no
        // separate check is needed.
        JSONArray row = getArray(getObject(jsonObject, "result"), "data");
        if(row == null || row.length() == 0) return null;
        try {
            // Only the first row with a non-empty "channel" array is used, and only its first
            // channel, because the method returns from inside the loop.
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
                ItemChannel it = new ItemChannel(api_id, api_name, api_image, "", link, id);
                it.setThumb(api_thumb);
                // Any type other than "live" or "radio" still returns the link but stores no
                // channel.
                if(type.equals("live")) {
                    MyApplication.getInstance().setCurrentChannel(it);
                } else if(type.equals("radio")) {
                    MyApplication.getInstance().setLastChannel(it);
                }
                return link;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
