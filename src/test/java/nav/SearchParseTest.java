package nav;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchParseTest {
    static String video(int i) {
        return "{\"videoRenderer\":{\"videoId\":\"v" + i + "\",\"title\":{\"runs\":[{\"text\":\"T\"}]}}}";
    }

    @Test public void parsesVideoRenderers() throws Exception {
        String html = "<script>var ytInitialData = {\"contents\":{\"list\":[{\"channelRenderer\":{\"channelId\":\"c\"}},"
                + "{\"videoRenderer\":{\"videoId\":\"a1\",\"title\":{\"runs\":[{\"text\":\"Sơn Tùng \"},{\"text\":\"M-TP\"}]},"
                + "\"ownerText\":{\"runs\":[{\"text\":\"Sơn Tùng M-TP\"}]},\"longBylineText\":{\"simpleText\":\"x\"},"
                + "\"lengthText\":{\"simpleText\":\"3:45\"},\"thumbnail\":{\"thumbnails\":[{\"url\":\"s\"},{\"url\":\"b\"}]}}},"
                + "{\"shelf\":{\"items\":[{\"videoRenderer\":{\"videoId\":\"b2\",\"title\":{\"simpleText\":\"Lofi\"},"
                + "\"longBylineText\":{\"runs\":[{\"text\":\"Kênh B\"}]}}}]}}]}};</script><p>{\"videoId\":\"zz\"}";
        JSONArray r = NavIntents.parseSearch(html);
        assertEquals(2, r.length());
        JSONObject a = r.getJSONObject(0), b = r.getJSONObject(1);
        assertEquals("a1|Sơn Tùng M-TP|Sơn Tùng M-TP|3:45|b", a.getString("id") + "|" + a.getString("title") + "|"
                + a.getString("channel") + "|" + a.getString("duration") + "|" + a.getString("thumb"));
        assertEquals("b2|Lofi|Kênh B||", b.getString("id") + "|" + b.getString("title") + "|"
                + b.getString("channel") + "|" + b.getString("duration") + "|" + b.getString("thumb"));
        StringBuilder many = new StringBuilder("ytInitialData = {\"l\":[");
        for (int i = 0; i < 25; i++) many.append(i > 0 ? "," : "").append(video(i));
        r = NavIntents.parseSearch(many + "]};");
        assertEquals(20, r.length());
        assertEquals("v19", r.getJSONObject(19).getString("id"));
        assertEquals(0, NavIntents.parseSearch("<html>no data {\"videoRenderer\":{\"videoId\":\"q\"}}</html>").length());
    }
}
