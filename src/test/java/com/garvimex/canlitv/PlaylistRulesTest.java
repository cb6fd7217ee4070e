/*
 * Checks how MediaHelper.parsePlaylist turns several playlist formats into one JSON object holding
 * "CategoryList" and "MediaList", and that MediaHelper.decodeString reverses a Base64 and XOR
 * encoding. Every test shares the "DB" preferences that setUp seeds with a default user agent,
 * which the M3U and XML paths copy into each entry. The media helper parses the output and pulls
 * out "MediaList". join flattens one entry into seventeen "|"-separated fields in a fixed order,
 * so a whole entry is compared as one string.
 */
package com.garvimex.canlitv;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import app.media.launch.MediaHelper;
import app.media.launch.ServiceUtils;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.StringJoiner;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences("DB", 0);
        // commit writes synchronously, so the value is in place before any parse reads it; "UA/1"
        // is the UserAgent expected in the M3U and XML entries.
        prefs.edit().putString("DefaultUserAgent", "UA/1").commit();
    }

    private JSONArray media(String playlist) throws Exception {
        return new JSONObject(MediaHelper.parsePlaylist(context, prefs, playlist)).getJSONArray("MediaList");
    }

    @Test
    public void jsonListAndOtherTextPassUnchanged() {
        String list = "{\"CategoryList\":[],\"MediaList\":[]}";
        // The padded input comes back without its spaces and newline, so a JSON list is trimmed
        // and then returned as text rather than rebuilt.
        assertEquals(list, MediaHelper.parsePlaylist(context, prefs, "  " + list + "\n"));
        // Text that matches no known format is returned as given.
        assertEquals("pass", MediaHelper.parsePlaylist(context, prefs, "pass"));
    }

    @Test
    public void kanallarFieldsAreRenamed() throws Exception {
        JSONObject m = media("{\"Kanallar\":[{\"KanalNo\":\"7\",\"KanalAdi\":\"Yedi\",\"KategoriNo\":\"2\",\"KategoriAdi\":\"Haber\","
                + "\"Aciklama\":\"d\",\"KanalLogo\":\"l\",\"ServerUrl\":\"u\",\"PlayerType\":\"p\",\"PlayerControl\":\"c\",\"OpenType\":\"o\","
                + "\"PatternText\":\"pt\",\"StaticText\":\"st\",\"LinkIndex\":\"1\",\"Headers\":\"h\",\"UserAgent\":\"ua\","
                + "\"SonGuncellemeTarihi\":\"t\"}]}").getJSONObject(0);
        // Fields map one to one in the order shown, from KanalNo to MediaNo through
        // SonGuncellemeTarihi to LastUpdate; MediaType, the eighth field, has no source and stays
        // empty.
        assertEquals("7|Yedi|2|Haber|d|l|u||p|c|o|pt|st|1|h|ua|t", join(m));
    }

    @Test
    public void compactXYIsExpanded() throws Exception {
        JSONObject list = new JSONObject(MediaHelper.parsePlaylist(context, prefs,
                "{\"X\":[{\"A\":\"3\",\"B\":\"Spor\",\"C\":\"c\",\"D\":\"dl\",\"E\":\"1\"}],\"Y\":[{\"A\":\"8\",\"B\":\"Sekiz\",\"C\":\"3\","
                        + "\"D\":\"Spor\",\"E\":\"e\",\"F\":\"f\",\"G\":\"g\",\"H\":\"h\",\"I\":\"i\",\"J\":\"j\",\"K\":\"k\",\"L\":\"l\",\"M\":\"m\","
                        + "\"N\":\"n\",\"O\":\"o\",\"R\":\"r\"}]}"));
        // "X" entries become categories, with letters A to E taken as CategoryNo, CategoryName,
        // Description, CategoryLogo and Sequence.
        assertEquals("[{\"CategoryNo\":\"3\",\"CategoryName\":\"Spor\",\"Description\":\"c\",\"CategoryLogo\":\"dl\",\"Sequence\":\"1\"}]",
                list.getString("CategoryList"));
        // For "Y" entries, A to D fill MediaNo to CategoryName and E to L fill Description to
        // StaticText around the empty MediaType. The tail is out of letter order: M goes to
        // LinkIndex, R to Headers, N to UserAgent and O to LastUpdate.
        assertEquals("8|Sekiz|3|Spor|e|f|g||h|i|j|k|l|m|r|n|o", join(list.getJSONArray("MediaList").getJSONObject(0)));
    }

    @Test
    public void m3uEntriesTakeGroupLogoAndDefaults() throws Exception {
        // The blank line and the #EXTVLCOPT line between an #EXTINF line and its URL are skipped,
        // so each URL still pairs with the #EXTINF before it and two entries result.
        JSONArray list = media("#EXTM3U\n#EXTINF:-1 tvg-logo=\"http://l/a.png\" group-title=\"Haber\",Kanal A\n"
                + "http://s/a.m3u8\n\n#EXTINF:-1,Kanal B\n#EXTVLCOPT:x\nhttp://s/b.m3u8\n");
        assertEquals(2, list.length());
        // MediaNo and CategoryNo are ServiceUtils.createId of the channel name and of group-title.
        // group-title fills both CategoryName and Description, tvg-logo fills MediaLogo, and fixed
        // defaults fill PlayerType, PlayerControl and OpenType.
        assertEquals(ServiceUtils.createId("Kanal A") + "|Kanal A|" + ServiceUtils.createId("Haber")
                + "|Haber|Haber|http://l/a.png|http://s/a.m3u8||defaultplayer|true|direct|||||UA/1|", join(list.getJSONObject(0)));
        // With no group-title, CategoryNo stays empty instead of becoming an id made from an empty
        // name.
        assertEquals(ServiceUtils.createId("Kanal B") + "|Kanal B|||||http://s/b.m3u8||defaultplayer|true|direct|||||UA/1|",
                join(list.getJSONObject(1)));
    }

    @Test
    public void xmlItemsNeedTitleAndUrl() throws Exception {
        // The first item keeps only the part of its link after "url=" as MediaUrl and its
        // thumbnail as MediaLogo. The second has no "url=" in its link and the third has no title,
        // so both are dropped.
        JSONArray list = media("<?xml version=\"1.0\"?><rss><channel>\n"
                + "<item>\n<title>X Bir</title>\n<link>http://p/go?url=http://s/x.m3u8</link>\n<thumbnail>http://l/x.png</thumbnail>\n</item>\n"
                + "<item><title>Y</title><link>http://p/nourl</link></item>\n"
                + "<item><link>http://p/go?url=http://s/z.m3u8</link></item>\n</channel></rss>");
        assertEquals(1, list.length());
        assertEquals(ServiceUtils.createId("X Bir") + "|X Bir||||http://l/x.png|http://s/x.m3u8||defaultplayer|true|direct|||||UA/1|",
                join(list.getJSONObject(0)));
    }

    @Test
    public void decodeStringUndoesTheStandInEncoding() throws Exception {
        // The key is the "logKey" field of server.json, found under the directory named by the
        // "stubs.data" system property.
        String key = new JSONObject(Files.readString(Path.of(System.getProperty("stubs.data", "stubs/data"), "server.json")))
                .getString("logKey");
        String list = "{\"MediaList\":[{\"MediaName\":\"Haber \\u0130ki\"}]}";
        // Encoding runs Base64, then XORs each byte with the key byte at i modulo the key length,
        // then applies Base64 again, so decodeString must undo the three steps in reverse order.
        byte[] bytes = Base64.getEncoder().encode(list.getBytes(StandardCharsets.UTF_8));
        byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i++) bytes[i] ^= keyBytes[i % keyBytes.length];
        String decoded = MediaHelper.decodeString(Base64.getEncoder().encodeToString(bytes), context);
        assertEquals(list, decoded);
        assertEquals("Haber İki", media(decoded).getJSONObject(0).getString("MediaName"));
    }

    private static String join(JSONObject m) throws Exception {
        StringJoiner s = new StringJoiner("|");
        for (String k : new String[] {"MediaNo", "MediaName", "CategoryNo", "CategoryName", "Description", "MediaLogo", "MediaUrl",
                "MediaType", "PlayerType", "PlayerControl", "OpenType", "PatternText", "StaticText", "LinkIndex", "Headers",
                "UserAgent", "LastUpdate"}) {
            // getString throws when a key is absent, so a missing field fails the test instead of
            // showing up as an empty slot.
            s.add(m.getString(k));
        }
        return s.toString();
    }
}
