/*
 * Plain holder for an edit to one sleep record: an aid string, the section id, free note text and
 * a map from note action keys to integer values. Every field is null or 0 until set.
 */
package com.evdavan.aio.bean;

import java.util.Map;

public class SleepRecordEditEntity {

    private String aid;
    private Map<String, Integer> noteAction;
    private String noteText;
    private long section_id;

    public String getAid() {
        return aid;
    }

    public Map<String, Integer> getNoteAction() {
        return noteAction;
    }

    public String getNoteText() {
        return noteText;
    }

    public long getSectionId() {
        return section_id;
    }

    public void setAid(String aid) {
        this.aid = aid;
    }

    public void setNoteAction(Map<String, Integer> noteAction) {
        this.noteAction = noteAction;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public void setSectionId(long section_id) {
        this.section_id = section_id;
    }

}
