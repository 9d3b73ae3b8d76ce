/*
 * Plain holder for the details of one recorded sleep section. It holds the section's id, start and
 * end times, rating, factors and notes, a content file path, scoring values, recorded volume as
 * JSON, and lists of noise and note entries. Two values start with defaults: a base of 25.0 dB and
 * a duration goal of eight hours in milliseconds. setDurGoal restores that goal whenever it gets a
 * negative number. Everything else is null, zero or an empty string until set.
 */
package com.evdavan.aio.bean;

import java.util.List;

public class RecordDetailsEntity {

    private long section_id;
    private long section_start_date;
    private long section_end_date;
    private long section_ratings; // 星级评分
    private String section_factors;
    private String section_custom_factors;
    private String note_other;


    private String content_file;//文件路径


    /**
     * Starting value used until setBaseDb replaces it. It is 25.0 here, whereas SectionEntity
     * starts its baseDb at 0.
     */
    private float base_db = 25.0F; // 基准分贝
    /**
     * 8 * 60 * 60 * 1000 = 28,800,000 ms, which is eight hours. The product is computed in int and
     * fits well under Integer.MAX_VALUE before widening to long.
     */
    private long dur_goal = 8 * 60 * 60 * 1000; //目标时长（毫秒）
    /**
     * Starts at 0 until a time-to-sleep value is set.
     */
    private long dur_fall_sleep = 0; //入睡用时（毫秒）
    private float section_score;
    private long section_db_ver;
    /**
     * Starts as an empty string rather than null, so reading it before setVolumeJson gives "".
     */
    private String volumeJson = "";//声音记录

    private float percent = 0f;

    /**
     * Both lists are null until set, so reading them before setNoise or setNote gives null.
     */
    private List<NoiseEntity> noise;
    private List<NoteEntity> note;
    private long app_vcode;


    public long getAppVcode() {
        return app_vcode;
    }

    public float getBaseDb() {
        return base_db;
    }

    public String getContentFile() {
        return content_file;
    }

    public long getDurFallSleep() {
        return dur_fall_sleep;
    }

    public long getDurGoal() {
        return dur_goal;
    }

    public List<NoiseEntity> getNoise() {
        return noise;
    }

    public List<NoteEntity> getNote() {
        return note;
    }

    public String getNoteOther() {
        return note_other;
    }

    public float getPercent() {
        return percent;
    }

    public String getSectionCustomFactors() {
        return section_custom_factors;
    }

    public long getSectionDbVer() {
        return section_db_ver;
    }

    public long getSectionEndDate() {
        return section_end_date;
    }

    public String getSectionFactors() {
        return section_factors;
    }

    public long getSectionId() {
        return section_id;
    }

    public long getSectionRatings() {
        return section_ratings;
    }

    public float getSectionScore() {
        return section_score;
    }

    public long getSectionStartDate() {
        return section_start_date;
    }

    public String getVolumeJson() {
        return volumeJson;
    }

    public void setAppVcode(long app_vcode) {
        this.app_vcode = app_vcode;
    }

    public void setBaseDb(float base_db) {
        this.base_db = base_db;
    }

    public void setContentFile(String content_file) {
        this.content_file = content_file;
    }

    public void setDurFallSleep(long dur_fall_sleep) {
        this.dur_fall_sleep = dur_fall_sleep;
    }

    /**
     * Negative input falls back to the eight-hour default, so setDurGoal(-1) stores 28,800,000.
     * Zero and positive values are kept as given, so a goal of 0 is possible.
     */
    public void setDurGoal(long dur_goal) {
        if(dur_goal < 0) this.dur_goal = 8 * 60 * 60 * 1000;
        else this.dur_goal = dur_goal;
    }

    public void setNoise(List<NoiseEntity> noise) {
        this.noise = noise;
    }

    public void setNote(List<NoteEntity> note) {
        this.note = note;
    }

    public void setNoteOther(String note_other) {
        this.note_other = note_other;
    }

    public void setPercent(float percent) {
        this.percent = percent;
    }

    public void setSectionCustomFactors(String section_custom_factors) {
        this.section_custom_factors = section_custom_factors;
    }

    public void setSectionDbVer(long section_db_ver) {
        this.section_db_ver = section_db_ver;
    }

    public void setSectionEndDate(long section_end_date) {
        this.section_end_date = section_end_date;
    }

    public void setSectionFactors(String section_factors) {
        this.section_factors = section_factors;
    }

    public void setSectionId(long section_id) {
        this.section_id = section_id;
    }

    public void setSectionRatings(long section_ratings) {
        this.section_ratings = section_ratings;
    }

    public void setSectionScore(float section_score) {
        this.section_score = section_score;
    }

    public void setSectionStartDate(long section_start_date) {
        this.section_start_date = section_start_date;
    }

    public void setVolumeJson(String volumeJson) {
        this.volumeJson = volumeJson;
    }

    /**
     * One noise entry within a record: file name and url, creation time, total duration, size, a
     * label index and an average dB.
     */
    public static class NoiseEntity {
        private String file_name;
        private String file_url;
        private long create_date;
        private long total_dur;
        private long file_size;
        private int label_index;
        private long avg_db;

        public long getAvgDb() {
            return avg_db;
        }

        public long getCreateDate() {
            return create_date;
        }

        public String getFileName() {
            return file_name;
        }

        public long getFileSize() {
            return file_size;
        }

        public String getFileUrl() {
            return file_url;
        }

        public int getLabelIndex() {
            return label_index;
        }

        public long getTotalDur() {
            return total_dur;
        }

        public void setAvgDb(long avg_db) {
            this.avg_db = avg_db;
        }

        public void setCreateDate(long create_date) {
            this.create_date = create_date;
        }

        public void setFileName(String file_name) {
            this.file_name = file_name;
        }

        public void setFileSize(long file_size) {
            this.file_size = file_size;
        }

        public void setFileUrl(String file_url) {
            this.file_url = file_url;
        }

        public void setLabelIndex(int label_index) {
            this.label_index = label_index;
        }

        public void setTotalDur(long total_dur) {
            this.total_dur = total_dur;
        }
    }

    /**
     * One note entry pairing an int id with a count.
     */
    public static class NoteEntity {
        private int id;
        private int cnt;

        public int getCnt() {
            return cnt;
        }

        public int getId() {
            return id;
        }

        public void setCnt(int cnt) {
            this.cnt = cnt;
        }

        public void setId(int id) {
            this.id = id;
        }
    }
}
