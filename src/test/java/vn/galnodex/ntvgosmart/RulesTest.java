/*
 * Rule tests for the app's JSON parsing, its config storage, ContentLoader's answers and
 * ApiClient's success, failure and cancel paths. The JSON in these tests uses single quotes, which
 * org.json accepts. result() turns a callback request into one string, "success data", by waiting
 * until the callback fills an AtomicReference. answer() installs a JVM-wide ResponseCache that
 * gives one URL a fixed status and body in place of the server, and answer(null, 0, null) removes
 * it; contentLoaderAnswers resets it in a finally block so later tests reach the real server.
 */
package vn.galnodex.ntvgosmart;

import static org.junit.Assert.*;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.*;
import java.security.Principal;
import java.security.cert.Certificate;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import app.callback.ResponseCallback;
import app.content.ContentLoader;
import app.content.JsonParser;
import vn.galnodex.ntvgosmart.app.MyApplication;
import vn.galnodex.ntvgosmart.model.*;
import vn.galnodex.ntvgosmart.service.ApiClient;
import vn.galnodex.ntvgosmart.service.RequestParams;

public class RulesTest extends AppTest {
    /**
     * Base URL of the catalogue API; requests in these tests go to it directly.
     */
    private static final String API = "https://go.broadcaster.example/api/";

    @Test
    public void parseNewsAndHomeCategories() throws Exception {
        ItemNews n = JsonParser.parseNews(new JSONObject("{'id':'1103','title':'T','sapo':'S','image':'i','file':'f',"
                + "'type':'video','url':'u','youtube_url':'y','timeago':'t','publishDate':'p','content_type':'news'}"));
        assertEquals("1103 T S i f video u y t p news", String.join(" ", n.getId(), n.getTitle(), n.getDescription(),
                n.getThumbnail(), n.getLink(), n.getType(), n.getUrl(), n.getYoutubeUrl(), n.getTimeView(),
                n.getUpdateAt(), n.getContentType()));
        // missing or null keys read as null, a number as its text
        n = JsonParser.parseNews(new JSONObject("{'id':7,'title':null}"));
        assertEquals("7 null null", n.getId() + " " + n.getTitle() + " " + n.getUrl());
        // lists stop at the first entry that is not an object
        assertEquals(1, JsonParser.parseNewsList(new JSONArray("[{'id':'1'},5,{'id':'2'}]")).size());

        // The text 'x' is not a number, so the id reads as 0, while '3' reads as style 3. The
        // string 'text' ends the list, so {'id':13} is dropped and 2 items remain.
        List<ItemHomeCategory> list = JsonParser.parseHomeCategories(new JSONArray("[{'id':11,'style':2,'name':'World',"
                + "'info':'I','image':'c','type':'news'},{'id':'x','style':'3'},'text',{'id':13}]"));
        assertEquals(2, list.size());
        ItemHomeCategory c = list.get(0);
        assertEquals("11 2 World c news", c.getId() + " " + c.getStyle() + " " + c.getTitle() + " " + c.getThumbnail() + " " + c.getType());
        c = list.get(1);
        assertEquals("0 3 null", c.getId() + " " + c.getStyle() + " " + c.getTitle());
    }

    @Test
    public void parseSchedulesSubtitlesAndAppUpdate() throws Exception {
        // The nested [1] ends the list, so {} is not parsed. 'yes' as sync reads as 0 and 'no' as
        // live reads as false.
        List<ItemSchedule> slots = JsonParser.parseSchedules(new JSONArray("[{'item_id':'101-20240520-1','sync':1,'code':'06:00',"
                + "'frame':'09:00','program':'P','description':'D','live':true,'api_url':'r','live_url':'l'},"
                + "{'sync':'yes','live':'no'},[1],{}]"));
        assertEquals(2, slots.size());
        ItemSchedule s = slots.get(0);
        // The keys map as follows: sync to the replay flag, code to start time, frame to end time,
        // program to name, api_url to content id, live_url to link.
        assertEquals("101-20240520-1 1 06:00 09:00 P D true r l", s.getId() + " " + s.getReplayFlag() + " " + s.getStartTime()
                + " " + s.getEndTime() + " " + s.getName() + " " + s.getDescription() + " " + s.isLive() + " " + s.getContentId() + " " + s.getLink());
        s = slots.get(1);
        assertEquals("null 0 false", s.getId() + " " + s.getReplayFlag() + " " + s.isLive());

        List<ItemOption> subtitles = JsonParser.parseSubtitles(
                "[{'language':'fr','src':'fr.srt'},{'language':'en'},{'src':'x.srt'},{'language':' ','src':'y.srt'}]");
        assertEquals(1, subtitles.size());
        ItemOption o = subtitles.get(0);
        assertEquals("français fr fr.srt", o.getTitle() + " " + o.getLanguage() + " " + o.getUrl());
        // Blank text and a JSON object rather than an array both give null, not an empty list.
        assertNull(JsonParser.parseSubtitles(" "));
        assertNull(JsonParser.parseSubtitles("{'language':'fr'}"));

        StreamItem u = JsonParser.parseAppUpdate(new JSONObject("{'config':{'version':42,'url':'store','title':'New',"
                + "'message':'M','is_update':true}}"));
        // the message is shown as the text, the url is opened by Update
        assertEquals("42 New M store true", u.getId() + " " + u.getTitle() + " " + u.getUrl() + " " + u.getImage() + " " + u.isLive());
        // 'new' is not a number, so the version reads as 0. Only a boolean true counts for
        // is_update, so 1 gives false.
        u = JsonParser.parseAppUpdate(new JSONObject("{'config':{'version':'new','is_update':1}}"));
        assertEquals("0 false", u.getId() + " " + u.isLive());
        // An empty config, a config that is not an object, or no config at all gives null.
        for (String none : new String[]{"{'config':{}}", "{'config':'1'}", "{}"}) {
            assertNull(JsonParser.parseAppUpdate(new JSONObject(none)));
        }
    }

    @Test
    public void saveAppConfigReplacesStoredConfig() throws Exception {
        MyApplication app = MyApplication.getInstance();
        try {
            // The header_player array holds a string and an object; only the object becomes a
            // header.
            JsonParser.saveAppConfig(new JSONObject("{'app_id':'id','api_url':'https://h/api/','video_view':'2',"
                    + "'header_player':['bad',{'key':'K','value':'V'}]}"));
            assertEquals("id id", app.getApiKey() + " " + app.getActiveApiKey());   // no secret_key: the app id
            // The stored api_url becomes the prefix that buildUrl puts in front of each path.
            assertEquals("https://h/api/category", ContentLoader.buildUrl("category"));
            assertEquals("2", app.getAppConfig().getStyle());
            assertEquals(1, app.getPlayerHeaders().size());
            assertEquals("K V", app.getPlayerHeaders().get(0).getName() + " " + app.getPlayerHeaders().get(0).getCode());

            // A header_player that is not an array clears the headers, and a missing api_url
            // clears the stored URL.
            JsonParser.saveAppConfig(new JSONObject("{'app_id':'id','header_player':'K'}"));
            assertTrue(app.getPlayerHeaders().isEmpty());
            assertNull(app.getApiUrl());
        } finally {
            launch();   // the stub's config again
        }
    }

    @Test
    public void contentLoaderAnswers() {
        launch();
        Context context = RuntimeEnvironment.getApplication();
        // An unknown category type fails at once with a fixed message.
        assertEquals("false Unknown category type", result(c -> ContentLoader.requestCategories(context, "weather", c)));
        // status 200 but no channel in the rows
        assertEquals("true null", result(c -> ContentLoader.requestCategories(context, "news", c)));
        assertEquals("true https://go.broadcaster.example/media/live-101.wav",
                result(c -> ContentLoader.requestCategories(context, "live", c)));

        // Replay ids take the form "101-", date as yyyyMMdd, "-0". Yesterday's slot has ended and
        // has a replay; tomorrow's has none.
        String replay = API + "article/replay?id=101-";
        DateTimeFormatter day = DateTimeFormatter.BASIC_ISO_DATE;
        String ended = replay + LocalDate.now().minusDays(1).format(day) + "-0";
        String future = replay + LocalDate.now().plusDays(1).format(day) + "-0";
        assertEquals("true https://go.broadcaster.example/media/replay-night.wav",
                result(c -> ContentLoader.requestData(context, ended, c)));
        assertEquals("false No replay for this programme", result(c -> ContentLoader.requestData(context, future, c)));
        // answers the catalogue never gives
        String[][] cases = {
            {"200", "{'errCode':1,'url':' https://go.broadcaster.example/a.wav '}", "true https://go.broadcaster.example/a.wav"},
            {"200", "{'errCode':1,'url':' '}", "false " + context.getString(R.string.msg_empty_data)},
            {"200", "{'url':'https://go.broadcaster.example/a.wav'}", "false null"},   // no errCode reads as 0
            {"500", "", "false " + context.getString(R.string.msg_network_error)}};
        // Each case stubs the ended URL and expects: a trimmed url; the empty-data message for a
        // blank url; a failure with null data when errCode is missing; the network-error message
        // for status 500.
        try {
            for (String[] answer : cases) {
                answer(ended, Integer.parseInt(answer[0]), answer[1]);
                assertEquals(answer[2], result(c -> ContentLoader.requestData(context, ended, c)));
            }
        } finally {
            answer(null, 0, null);
        }
    }

    @Test
    public void apiClientAnswersFailsAndCancels() {
        ApiClient client = new ApiClient(RuntimeEnvironment.getApplication());
        RequestParams params = new RequestParams();
        params.put("type", "androidtv");
        // The config answer must succeed with status 200 and a body that includes "status":200.
        assertTrue(result(c -> client.request(false, API + "config", params, callback(c))).matches("true 200 \\{.*\"status\":200.*"));
        assertEquals("false 404", result(c -> client.request(false, API + "nothing", null, callback(c))));
        // Nothing listens on port 1, so the failure carries ApiClient.NO_RESPONSE in place of an
        // HTTP status.
        assertEquals("false " + ApiClient.NO_RESPONSE, result(c -> client.request(false, "https://127.0.0.1:1/", null, callback(c))));

        String[] answer = new String[1];
        client.request(false, API + "category?type=news", null, callback((ok, data) -> answer[0] = data));
        // Cancelling right after the request must leave the client idle, and after 1 s its
        // callback must not have run.
        client.cancel();
        assertTrue(client.isIdle());
        sleep(1000);
        assertNull(answer[0]);
    }

    /**
     * Adapts ApiClient's callback to ResponseCallback: success gives "status body", and failure
     * gives the status as text.
     */
    private static ApiClient.ApiCallback callback(ResponseCallback callback) {
        return new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int status, String body) {
                callback.onResult(true, status + " " + body);
            }

            @Override
            public void onFailure(int status) {
                callback.onResult(false, String.valueOf(status));
            }
        };
    }

    /** What a request reports, as "success data". */
    private static String result(Consumer<ResponseCallback> request) {
        // An AtomicReference carries the value from the callback to the waiting test thread.
        AtomicReference<String> result = new AtomicReference<>();
        request.accept((ok, data) -> result.set(ok + " " + data));
        waitFor(() -> result.get() != null);
        return result.get();
    }

    /** Until a null url, the JDK's HTTP client answers GETs of url from this cache, not the server. */
    static void answer(String url, int status, String body) {
        // ResponseCache.setDefault affects every later HTTP request in the JVM until it is set to
        // null again.
        ResponseCache.setDefault(url == null ? null : new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                // Any other URI gets null, so its request goes to the network as usual.
                return !uri.toString().equals(url) ? null : new SecureCacheResponse() {
                    @Override
                    public Map<String, List<String>> getHeaders() {
                        Map<String, List<String>> fields = new HashMap<>();
                        // The null key holds the status line, and HttpURLConnection reads the
                        // response code from it.
                        fields.put(null, Collections.singletonList("HTTP/1.1 " + status + " Stub"));
                        return fields;
                    }

                    @Override
                    public InputStream getBody() {
                        // The body is never null here, because answer() installs the cache only
                        // when url is non-null and every caller passes a body with a URL.
                        return new ByteArrayInputStream(body.getBytes());
                    }

                    @Override public String getCipherSuite() { return null; }
                    @Override public List<Certificate> getLocalCertificateChain() { return null; }
                    @Override public List<Certificate> getServerCertificateChain() { return null; }
                    @Override public Principal getPeerPrincipal() { return null; }
                    @Override public Principal getLocalPrincipal() { return null; }
                };
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                // Returning null here means responses are never written into this cache.
                return null;
            }
        });
    }
}
