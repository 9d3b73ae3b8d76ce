/*
 * Public-field model of one selectable factor, with its text, event name, drawable, state flags
 * and a proportion.
 */
package com.evdavan.aio.bean;

import androidx.annotation.DrawableRes;

public class FactorModel {

    public int id;

    public String text;

    public String event;

    @DrawableRes
    public int imageRes;

    public boolean isChecked;

    public boolean isAdd;

    public boolean isCustom;

    public boolean isDeleting;

    public boolean isGuide;

    public float proportion;
}
