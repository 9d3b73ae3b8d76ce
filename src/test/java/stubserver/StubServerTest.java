// Test of the test server (stubs/server) alone: tokens, a backed-up night read back, refused coupon, Range.
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class StubServerTest {
    private StubServer server;
    private final HttpClient http = HttpClient.newHttpClient();

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HttpResponse<String> post(String path, String token, String type, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("aid", "dev1")
                .header("token", token).header("Content-Type", type).POST(HttpRequest.BodyPublishers.ofString(body));
        return http.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonObject json(String path, String token, String body) throws Exception {
        return JsonParser.parseString(post(path, token, "application/json", body).body()).getAsJsonObject();
    }

    @Test
    public void tokenBackupCouponAndRange() throws Exception {
        assertEquals(401, json("basis/digest", "", "{}").get("code").getAsInt());
        JsonObject init = json("basis/init!", "", "{\"aid\":\"dev1\"}");
        assertEquals(0, init.get("pro").getAsInt());
        String token = init.get("token").getAsString();

        String report = "{\"_id\":7,\"app_vcode\":300,\"section_start_date\":1765922400000,\"section_end_date\":1765947600000,"
                + "\"volumeJson\":\"[]\",\"timezone\":\"UTC\",\"note\":[{\"id\":1,\"cnt\":2}]}";
        String noise = "{\"noise\":[{\"file_name\":\"a.mp3\",\"create_date\":1765922500000,\"total_dur\":3,\"avg_db\":40.5,\"file_size\":3,\"label_index\":1}]}";
        String multipart = "--B\r\nContent-Disposition: form-data; name=\"aid\"\r\n\r\nx\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"file_content\"; filename=\"a.mp3\"\r\n\r\nabc\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"report\"\r\n\r\n" + report + "\r\n"
                + "--B\r\nContent-Disposition: form-data; name=\"noise\"\r\n\r\n" + noise + "\r\n--B--\r\n";
        HttpResponse<String> sync = post("basis/sync_report", token, "multipart/form-data; boundary=B", multipart);
        assertEquals("{\"code\":200}", sync.body());

        JsonObject day = json("basis/calendar_data", token, "{\"date\":\"2025-12-16\"}");
        JsonObject night = day.getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(7, night.get("section_id").getAsLong());
        String clipUrl = night.getAsJsonArray("noise").get(0).getAsJsonObject().get("file_url").getAsString();
        assertEquals("abc", http.send(HttpRequest.newBuilder(URI.create(clipUrl)).build(), HttpResponse.BodyHandlers.ofString()).body());
        assertEquals("2025-12", json("basis/year_tread", token, "{}").getAsJsonArray("data").get(0).getAsJsonObject().get("date").getAsString());

        assertEquals(0, json("trade/verify!", token, "{}").get("data").getAsInt());
        assertEquals(404, json("trade/coupon", token, "{\"coupon\":\"ABCDEFGHIJ\"}").get("code").getAsInt());

        HttpResponse<byte[]> part = http.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "sounds/Nature/Rain.mp3"))
                .header("Range", "bytes=0-9").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(206, part.statusCode());
        assertEquals(10, part.body().length);
        assertTrue(part.headers().firstValue("Content-Range").orElse("").startsWith("bytes 0-9/"));
    }
}
