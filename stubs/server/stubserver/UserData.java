// Test server for this build (stubs/server): what it holds for one user, and the digests, calendar, day data and year trends computed from it.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** One user's state (a user = one Android id). Callers synchronize on the object. */
final class UserData {

    /** One uploaded night: the last report fields sent for it and its clips by file name. */
    static final class Night {
        final long id;
        final JsonObject report = new JsonObject();
        final Map<String, JsonObject> clips = new LinkedHashMap<>();

        Night(long id) {
            this.id = id;
        }

        long start() {
            return num(report, "section_start_date");
        }

        long end() {
            return num(report, "section_end_date");
        }

        ZoneId zone() {
            try {
                JsonElement tz = report.get("timezone");
                return tz != null && !tz.isJsonNull() ? ZoneId.of(tz.getAsString()) : ZoneId.systemDefault();
            } catch (Exception e) {
                return ZoneId.systemDefault();
            }
        }

        /** The night's day as the app files it: a start before 07:00 belongs to the day before. */
        LocalDateTime sleepDay() {
            LocalDateTime t = LocalDateTime.ofInstant(Instant.ofEpochMilli(start()), zone());
            if (t.getHour() < 7) t = t.minusDays(1);
            return t.toLocalDate().atStartOfDay();
        }
    }

    final String androidId;
    /** By section id. */
    final Map<Long, Night> nights = new TreeMap<>();
    final Set<String> unlocked = new HashSet<>();
    final Set<String> favourites = new HashSet<>();
    final List<JsonObject> giftCodes = new ArrayList<>();
    final List<JsonObject> feedback = new ArrayList<>();
    final Map<String, JsonObject> sharedReports = new LinkedHashMap<>();
    final List<JsonObject> soundEvents = new ArrayList<>();
    /** Challenges joined, by activity id: start stamp and clock-ins by record date. */
    final Map<Integer, Long> challengeStart = new LinkedHashMap<>();
    final Map<Integer, Map<String, JsonObject>> clockIns = new TreeMap<>();
    String gaid = "";
    boolean vip;

    UserData(String androidId) {
        this.androidId = androidId;
    }

    static long num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return 0;
        try {
            return Math.round(e.getAsDouble());
        } catch (Exception ex) {
            return 0;
        }
    }

    static double dbl(JsonObject o, String key, double def) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return def;
        try {
            return e.getAsDouble();
        } catch (Exception ex) {
            return def;
        }
    }

    /** The night with this id, else the one with these start and end dates, else null. */
    Night find(long id, long start, long end) {
        Night n = nights.get(id);
        if (n != null) return n;
        for (Night x : nights.values()) {
            if (x.start() == start && x.end() == end) return x;
        }
        return null;
    }

    /** Stores a report (buildSectionJson, or only its dates): merged into the night it names. */
    Night putReport(JsonObject report) {
        long start = num(report, "section_start_date");
        long end = num(report, "section_end_date");
        long id = report.has("_id") ? num(report, "_id") : 0;
        Night n = find(id, start, end);
        if (n == null) {
            n = new Night(id != 0 ? id : start);
            nights.put(n.id, n);
        }
        for (Map.Entry<String, JsonElement> e : report.entrySet()) {
            n.report.add(e.getKey(), e.getValue());
        }
        return n;
    }

    /** The night whose time span holds this moment, or null. */
    Night nightAt(long time) {
        for (Night n : nights.values()) {
            if (n.start() <= time && time <= n.end()) return n;
        }
        return null;
    }

    /** Digest list (basis/digest): every night by start date. */
    JsonArray digests() {
        JsonArray res = new JsonArray();
        for (Night n : byStart()) {
            JsonObject d = new JsonObject();
            d.addProperty("appVcode", num(n.report, "app_vcode"));
            d.addProperty("section_start_date", n.start());
            d.addProperty("section_end_date", n.end());
            d.addProperty("section_id", n.id);
            res.add(d);
        }
        return res;
    }

    List<Night> byStart() {
        List<Night> list = new ArrayList<>(nights.values());
        list.sort((a, b) -> Long.compare(a.start(), b.start()));
        return list;
    }

    /** The days that hold a night (basis/calendar_digest). */
    JsonArray calendar() {
        TreeSet<String> days = new TreeSet<>();
        for (Night n : nights.values()) days.add(n.sleepDay().toLocalDate().toString());
        JsonArray res = new JsonArray();
        for (String d : days) {
            JsonObject o = new JsonObject();
            o.addProperty("date", d);
            res.add(o);
        }
        return res;
    }

    /** The nights of one day, "yyyy-MM-dd" (basis/calendar_data), as RecordDetailsEntity. */
    JsonArray day(String date, String base) {
        JsonArray res = new JsonArray();
        for (Night n : byStart()) {
            if (n.sleepDay().toLocalDate().toString().equals(date)) res.add(details(n, base));
        }
        return res;
    }

    /** A night as the app's RecordDetailsEntity. */
    JsonObject details(Night n, String base) {
        JsonObject r = n.report;
        JsonObject o = new JsonObject();
        o.addProperty("section_id", n.id);
        o.addProperty("section_start_date", n.start());
        o.addProperty("section_end_date", n.end());
        o.addProperty("section_ratings", num(r, "section_ratings"));
        copyText(r, o, "section_factors");
        copyText(r, o, "section_custom_factors");
        copyText(r, o, "note_other");
        if (r.has("content") && !r.get("content").isJsonNull()) o.addProperty("content_file", r.get("content").getAsString());
        o.addProperty("base_db", dbl(r, "base_db", 25));
        o.addProperty("dur_goal", r.has("dur_goal") ? num(r, "dur_goal") : 8 * 3600 * 1000L);
        o.addProperty("dur_fall_sleep", num(r, "dur_fall_sleep"));
        o.addProperty("section_score", dbl(r, "section_score", 0));
        o.addProperty("section_db_ver", num(r, "section_db_ver"));
        o.addProperty("volumeJson", r.has("volumeJson") && !r.get("volumeJson").isJsonNull() ? r.get("volumeJson").getAsString() : "");
        o.addProperty("percent", dbl(r, "percent", 0));
        o.addProperty("app_vcode", num(r, "app_vcode"));
        JsonArray noise = new JsonArray();
        for (JsonObject c : n.clips.values()) noise.add(clip(c, base));
        o.add("noise", noise);
        JsonArray note = new JsonArray();
        if (r.has("note") && r.get("note").isJsonArray()) {
            for (JsonElement e : r.getAsJsonArray("note")) {
                JsonObject x = new JsonObject();
                x.addProperty("id", num(e.getAsJsonObject(), "id"));
                x.addProperty("cnt", num(e.getAsJsonObject(), "cnt"));
                note.add(x);
            }
        }
        o.add("note", note);
        return o;
    }

    private static void copyText(JsonObject from, JsonObject to, String key) {
        JsonElement e = from.get(key);
        to.addProperty(key, e == null || e.isJsonNull() ? null : e.getAsString());
    }

    /** A clip row as RecordDetailsEntity.NoiseEntity, with the address it is served at. */
    JsonObject clip(JsonObject c, String base) {
        JsonObject o = new JsonObject();
        String name = c.has("file_name") ? c.get("file_name").getAsString() : "";
        o.addProperty("file_name", name);
        o.addProperty("file_url", base + "clips/" + MediaFolder.urlPath(folderName() + "/" + name));
        o.addProperty("create_date", num(c, "create_date"));
        o.addProperty("total_dur", num(c, "total_dur"));
        o.addProperty("file_size", num(c, "file_size"));
        o.addProperty("label_index", num(c, "label_index"));
        o.addProperty("avg_db", num(c, "avg_db"));
        return o;
    }

    /** The folder under clips/ that holds this user's uploaded clips. */
    String folderName() {
        StringBuilder sb = new StringBuilder("u");
        for (char ch : androidId.toCharArray()) {
            sb.append(Character.isLetterOrDigit(ch) ? String.valueOf(ch) : String.format("_%04x", (int) ch));
        }
        return sb.toString();
    }

    /**
     * Month rows (basis/year_tread, and delete_sections' tread) as YearData: date "yyyy-M" of the nights'
     * days; averages of length, goal, score, bedtime and wake time ("H:mm"); note counts summed.
     */
    JsonArray yearTrend() {
        Map<String, List<Night>> months = new TreeMap<>();
        for (Night n : byStart()) {
            LocalDateTime d = n.sleepDay();
            months.computeIfAbsent(String.format("%04d-%02d", d.getYear(), d.getMonthValue()), k -> new ArrayList<>()).add(n);
        }
        JsonArray res = new JsonArray();
        for (List<Night> list : months.values()) {
            LocalDateTime first = list.get(0).sleepDay();
            long duration = 0, goal = 0;
            double score = 0;
            long bed = 0, wake = 0; // minutes, bedtimes counted from noon so that 23:00 and 01:00 average to 00:00
            int[] notes = new int[6];
            for (Night n : list) {
                duration += n.end() - n.start();
                goal += n.report.has("dur_goal") ? num(n.report, "dur_goal") : 8 * 3600 * 1000L;
                score += dbl(n.report, "section_score", 0);
                LocalDateTime s = LocalDateTime.ofInstant(Instant.ofEpochMilli(n.start()), n.zone());
                LocalDateTime e = LocalDateTime.ofInstant(Instant.ofEpochMilli(n.end()), n.zone());
                bed += ((s.getHour() * 60 + s.getMinute()) + 12 * 60) % (24 * 60);
                wake += e.getHour() * 60 + e.getMinute();
                if (n.report.has("note") && n.report.get("note").isJsonArray()) {
                    for (JsonElement x : n.report.getAsJsonArray("note")) {
                        int id = (int) num(x.getAsJsonObject(), "id");
                        if (id >= 1 && id <= 5) notes[id] += (int) num(x.getAsJsonObject(), "cnt");
                    }
                }
            }
            int count = list.size();
            int bedMin = (int) ((bed / count + 12 * 60) % (24 * 60));
            int wakeMin = (int) (wake / count);
            JsonObject y = new JsonObject();
            y.addProperty("year", first.getYear());
            y.addProperty("month", first.getMonthValue());
            y.addProperty("date", first.getYear() + "-" + first.getMonthValue());
            y.addProperty("date_time", first.getYear() + "-" + first.getMonthValue());
            y.addProperty("duration", duration / count);
            y.addProperty("section_start", String.format("%d:%02d", bedMin / 60, bedMin % 60));
            y.addProperty("section_end", String.format("%d:%02d", wakeMin / 60, wakeMin % 60));
            y.addProperty("dur_goal", goal / count);
            y.addProperty("useBathroom", notes[1]);
            y.addProperty("drinkWater", notes[2]);
            y.addProperty("love", notes[3]);
            y.addProperty("dream", notes[4]);
            y.addProperty("babyCare", notes[5]);
            y.addProperty("section_score", (float) (score / count));
            y.addProperty("section_start_hour", bedMin / 60);
            y.addProperty("section_start_min", bedMin % 60);
            y.addProperty("section_end_hour", wakeMin / 60);
            y.addProperty("section_end_min", wakeMin % 60);
            y.addProperty("dateTimeStamp", first.atZone(list.get(0).zone()).withDayOfMonth(1).toInstant().toEpochMilli());
            res.add(y);
        }
        return res;
    }
}
