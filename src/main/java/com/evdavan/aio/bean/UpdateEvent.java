/*
 * Carries two public flags, isBackup and isAudio, both false until set.
 */
package com.evdavan.aio.bean;

public class UpdateEvent {

    public boolean isBackup = false;
    public boolean isAudio = false;

}
