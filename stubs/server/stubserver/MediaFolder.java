// Test server for this build (stubs/server): the folder of audio and images it serves, the sound catalogue and mix parts made from it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Set;

import javax.imageio.ImageIO;

/**
 * Layout of the folder (every file is served by GET at the same relative path):
 * <ul>
 * <li>sounds/CATEGORY/TRACK.mp3 - a single track of the catalogue; sounds/CATEGORY/ALBUM/TRACK.mp3 - an
 * album track. The first entry of a category or album is free, the others are locked for non-VIP users.</li>
 * <li>mix/GROUP/PART.mp3 - a mix part (mix_id = group number); the third and later parts of a group are pro.</li>
 * <li>media/HOST/PATH - the file the app names by the fixed address https://HOST/PATH (alarm sounds, seeded mixes,
 * guide previews), reached through RetrofitClient.mediaUrl.</li>
 * <li>images/*.png - covers and icons (TRACK.png / PART.png beside the audio file wins over images/cover.png).</li>
 * <li>clips/USER/FILE - the recorded clips users uploaded.</li>
 * </ul>
 */
final class MediaFolder {

    /** The fixed media addresses the app names (host/path), created with the folder. */
    static final String[] FIXED_MEDIA = {
            "media.example/mix/Peaceful_Night.mp3", "media.example/mix/Evening_Rain.mp3",
            "media.example/mix/Sleep_Well_Nature_Sound.mp3", "images.example/mix/Nature_sound.png",
            "images.example/mix/Evening_rain.png", "images.example/mix/Peaceful_evening.png",
            "cdn1.example/1_2@3x.png", "cdn1.example/sm/Hanging_out@3x.png", "cdn1.example/sm/Natural_Sound2@3x.png",
            "cdn1.example/sub/sub_lullaby.mp3", "cdn1.example/sub/sub_water_drops.mp3", "cdn2.example/sleep/Soothing_Sea.mp3",
            "cdn-a.example/1_2@3x.png", "cdn-a.example/sm/Hanging_out@3x.png", "cdn-a.example/sm/Natural_Sound2@3x.png",
            "cdn-a.example/sub/sub_lullaby.mp3", "cdn-a.example/sub/sub_water_drops.mp3", "cdn-b.example/sleep/Soothing_Sea.mp3",
            "media.example/1_2@3x.png", "media.example/sm/Hanging_out@3x.png", "media.example/sm/Natural_Sound2@3x.png",
            "media.example/medtiation/img_meditation4@3x.png", "media.example/sub/sub_lullaby.mp3",
            "media.example/sub/sub_water_drops.mp3", "audio.example/sleep/Soothing_Sea.mp3",
    };
    /** The alarm sounds the alarm screen downloads from https://cdn.example/clock/. */
    static final String[] ALARM_SOUNDS = {
            "memories.mp3", "picnic.mp3", "waltz.mp3", "Journey_Going_On.mp3", "Refreshing_Forest.mp3",
            "Close_to_the_Sea.mp3", "morning.mp3", "birds.wav", "A_Happy_Day.mp3", "Autum_wind.mp3", "Blue_Sky.mp3",
            "Butterflies.mp3", "Dancing_Cat.mp3", "Happy_Time_Back.mp3", "Heartbeat.mp3",
    };

    final File root;

    MediaFolder(File root) {
        this.root = root;
    }

    /** Fills an empty folder with a few short audio files and images (made here, not shipped). */
    void populateIfEmpty() throws IOException {
        String[] existing = root.list();
        if (existing != null && existing.length > 0) return;
        int i = 0;
        for (String s : new String[]{"sounds/Nature/Rain.mp3", "sounds/Nature/Ocean_Waves.mp3", "sounds/Nature/Forest.mp3",
                "sounds/Lullaby/Twinkle.mp3", "sounds/Lullaby/Moon_Album/Moon_1.mp3", "sounds/Lullaby/Moon_Album/Moon_2.mp3",
                "mix/Nature/Rain.mp3", "mix/Nature/Wind.mp3", "mix/Nature/Birds.mp3", "mix/Noise/White_Noise.mp3", "mix/Noise/Fan.mp3"}) {
            write(s, silentMp3(1 + (i++ % 3)));
        }
        for (String s : ALARM_SOUNDS) {
            write("media/cdn.example/clock/" + s, s.endsWith(".wav") ? toneWav(1) : silentMp3(2));
        }
        for (String s : FIXED_MEDIA) {
            write("media/" + s, s.endsWith(".png") ? png(new Color(60, 90, 200)) : silentMp3(2));
        }
        write("images/cover.png", png(new Color(40, 60, 160)));
        write("images/banner.png", png(new Color(200, 120, 40)));
    }

    private void write(String path, byte[] data) throws IOException {
        File f = new File(root, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
    }

    /** The file at a served path, or null when it is missing or outside the folder. */
    File resolve(String path) {
        try {
            File f = new File(root, path).getCanonicalFile();
            if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) return null;
            return f;
        } catch (IOException e) {
            return null;
        }
    }

    static String contentType(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        return "application/octet-stream";
    }

    /** A relative path as a URL path (each segment encoded). */
    static String urlPath(String relative) {
        StringBuilder sb = new StringBuilder();
        for (String seg : relative.split("/")) {
            if (sb.length() > 0) sb.append('/');
            sb.append(URLEncoder.encode(seg, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return sb.toString();
    }

    private static File[] sorted(File dir) {
        File[] files = dir.listFiles(f -> !f.getName().startsWith(".") && (f.isDirectory() || isAudio(f)));
        if (files == null) return new File[0];
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return files;
    }

    private static boolean isAudio(File f) {
        String n = f.getName().toLowerCase();
        return n.endsWith(".mp3") || n.endsWith(".wav") || n.endsWith(".m4a") || n.endsWith(".ogg");
    }

    private static String baseName(File f) {
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        return dot > 0 ? n.substring(0, dot) : n;
    }

    private static String title(File f) {
        return baseName(f).replace('_', ' ');
    }

    private String rel(File f) {
        return root.toPath().relativize(f.toPath()).toString().replace(File.separatorChar, '/');
    }

    private String icon(String base, File audio) {
        File own = new File(audio.getParentFile(), baseName(audio) + ".png");
        return base + urlPath(own.isFile() ? rel(own) : "images/cover.png");
    }

    /**
     * The catalogue (sound/android_lullaby data): one entry per folder under sounds/, its audio files as
     * musicSet and its sub-folders as albumSet. unlocked/favourites hold this user's ids (lu_id or album_id text).
     */
    JsonArray catalogue(String base, Set<String> unlocked, Set<String> favourites) {
        JsonArray res = new JsonArray();
        int luId = 1;
        int albumId = 1001;
        int cate = 1;
        for (File cat : sorted(new File(root, "sounds"))) {
            if (!cat.isDirectory()) continue;
            JsonObject c = new JsonObject();
            c.addProperty("cate_id", "" + cate++);
            c.addProperty("name", title(cat));
            JsonArray musicSet = new JsonArray();
            JsonArray albumSet = new JsonArray();
            int position = 1;
            for (File f : sorted(cat)) {
                if (f.isDirectory()) {
                    String id = "" + albumId++;
                    JsonObject a = new JsonObject();
                    a.addProperty("album_id", id);
                    a.addProperty("name", title(f));
                    a.addProperty("desc", title(f) + " (" + title(cat) + ")");
                    a.addProperty("author", "Stub server");
                    a.addProperty("cover", base + "images/cover.png");
                    a.addProperty("avatar", base + "images/cover.png");
                    a.addProperty("position", position++);
                    a.addProperty("fav", favourites.contains(id));
                    JsonArray tracks = new JsonArray();
                    int p = 1;
                    for (File t : sorted(f)) {
                        if (t.isDirectory()) continue;
                        JsonObject track = track(base, t, luId++, p, p == 1, unlocked.contains(id), favourites, title(cat));
                        track.addProperty("albumId", id);
                        track.addProperty("albumName", title(f));
                        tracks.add(track);
                        p++;
                    }
                    a.add("musicSet", tracks);
                    albumSet.add(a);
                } else {
                    int id = luId++;
                    musicSet.add(track(base, f, id, position, position == 1, unlocked.contains("" + id), favourites, title(cat)));
                    position++;
                }
            }
            c.add("musicSet", musicSet);
            c.add("albumSet", albumSet);
            res.add(c);
        }
        return res;
    }

    private JsonObject track(String base, File f, int luId, int position, boolean free, boolean albumUnlocked,
                             Set<String> favourites, String cateName) {
        JsonObject t = new JsonObject();
        t.addProperty("lu_id", luId);
        t.addProperty("name", title(f));
        t.addProperty("url", base + urlPath(rel(f)));
        t.addProperty("cover", icon(base, f));
        t.addProperty("duration", Math.max(1, Math.round(durationSeconds(f))));
        t.addProperty("position", position);
        t.addProperty("free", free);
        t.addProperty("newflag", false);
        t.addProperty("unlock", albumUnlocked);
        t.addProperty("fav", favourites.contains("" + luId));
        t.addProperty("cateName", cateName);
        t.addProperty("albumId", "");
        t.addProperty("albumName", "");
        t.addProperty("author", "");
        t.addProperty("desc", "");
        return t;
    }

    /** The mix parts (sound/android_mixed data): mix/GROUP/PART.* with mix_id = group number. */
    JsonArray mixParts(String base) {
        JsonArray res = new JsonArray();
        long id = 1;
        int group = 1;
        for (File g : sorted(new File(root, "mix"))) {
            if (!g.isDirectory()) continue;
            int index = 0;
            for (File f : sorted(g)) {
                if (f.isDirectory()) continue;
                JsonObject p = new JsonObject();
                p.addProperty("id", id++);
                p.addProperty("mix_id", group);
                p.addProperty("name", title(f));
                p.addProperty("icon", icon(base, f));
                p.addProperty("url", base + urlPath(rel(f)));
                p.addProperty("pro", index++ >= 2);
                p.addProperty("download", false);
                res.add(p);
            }
            group++;
        }
        return res;
    }

    /** Whether a catalogue track or album with this id exists. */
    boolean hasCatalogueId(String id) {
        for (com.google.gson.JsonElement c : catalogue("", Set.of(), Set.of())) {
            JsonObject cat = c.getAsJsonObject();
            for (com.google.gson.JsonElement t : cat.getAsJsonArray("musicSet")) {
                if (id.equals(t.getAsJsonObject().get("lu_id").getAsString())) return true;
            }
            for (com.google.gson.JsonElement a : cat.getAsJsonArray("albumSet")) {
                if (id.equals(a.getAsJsonObject().get("album_id").getAsString())) return true;
                for (com.google.gson.JsonElement t : a.getAsJsonObject().getAsJsonArray("musicSet")) {
                    if (id.equals(t.getAsJsonObject().get("lu_id").getAsString())) return true;
                }
            }
        }
        return false;
    }

    // ---- audio lengths and generated files ----

    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    private static final int[] MPEG1_RATES = {44100, 48000, 32000, 0};

    /** Length in seconds: WAV from its header, MP3 by walking its Layer III frames. */
    static double durationSeconds(File f) {
        try {
            byte[] d = Files.readAllBytes(f.toPath());
            String n = f.getName().toLowerCase();
            if (n.endsWith(".wav") && d.length > 44) {
                ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
                int byteRate = b.getInt(28);
                return byteRate > 0 ? (d.length - 44) / (double) byteRate : 0;
            }
            int pos = 0;
            if (d.length > 10 && d[0] == 'I' && d[1] == 'D' && d[2] == '3') {
                pos = 10 + ((d[6] & 0x7f) << 21 | (d[7] & 0x7f) << 14 | (d[8] & 0x7f) << 7 | (d[9] & 0x7f));
            }
            double seconds = 0;
            while (pos + 4 <= d.length) {
                if ((d[pos] & 0xff) != 0xff || (d[pos + 1] & 0xe6) != 0xe2) { // sync + Layer III
                    pos++;
                    continue;
                }
                boolean mpeg1 = (d[pos + 1] & 0x18) == 0x18;
                int kbps = (mpeg1 ? MPEG1_L3_KBPS : MPEG2_L3_KBPS)[(d[pos + 2] >> 4) & 0xf];
                int rate = MPEG1_RATES[(d[pos + 2] >> 2) & 3];
                if (!mpeg1) rate /= ((d[pos + 1] & 0x18) == 0x10 ? 2 : 4);
                if (kbps == 0 || rate == 0) {
                    pos++;
                    continue;
                }
                int padding = (d[pos + 2] >> 1) & 1;
                int samples = mpeg1 ? 1152 : 576;
                int length = samples / 8 * kbps * 1000 / rate + padding;
                seconds += samples / (double) rate;
                pos += Math.max(length, 1);
            }
            return seconds;
        } catch (IOException e) {
            return 0;
        }
    }

    /** An MP3 of silence: MPEG-1 Layer III frames, 32 kbit/s, 32 kHz, mono (36 ms each). */
    static byte[] silentMp3(int seconds) {
        int frames = (int) Math.ceil(seconds * 32000 / 1152.0);
        byte[] data = new byte[frames * 144];
        for (int i = 0; i < frames; i++) {
            data[i * 144] = (byte) 0xff;
            data[i * 144 + 1] = (byte) 0xfb;
            data[i * 144 + 2] = (byte) 0x18;
            data[i * 144 + 3] = (byte) 0xc0;
        }
        return data;
    }

    /** A WAV of a 440 Hz tone: 8 kHz, 16 bit, mono. */
    static byte[] toneWav(int seconds) {
        int samples = 8000 * seconds;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / 8000.0) * 8000));
        }
        return b.array();
    }

    static byte[] png(Color color) throws IOException {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) image.setRGB(x, y, color.getRGB());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
