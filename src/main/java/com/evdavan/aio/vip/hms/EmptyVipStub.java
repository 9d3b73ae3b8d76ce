package com.evdavan.aio.vip.hms;

/**
 * Empty placeholder class.
 */
public class EmptyVipStub {
}
