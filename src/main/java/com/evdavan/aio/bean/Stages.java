/*
 * Defines five constants, DEEP, LIGHT, AWAKE, REM and EMPTY, with ordinals 0 to 4.
 */
package com.evdavan.aio.bean;

public enum Stages {
    DEEP,LIGHT,AWAKE,REM,EMPTY
}
