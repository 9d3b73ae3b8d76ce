package app.audio.db;

/**
 * Held by RecordFragment (field helper), which uses nothing of it beyond creating it; the record
 * data itself is read through SampleDbHelper, Mp3DbHelper and NoteDbHelper.
 */
public class AudioDbHelper {

    public AudioDbHelper() {
    }
}
