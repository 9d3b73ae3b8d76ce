/*
 * Declares an empty class with no fields and no methods of its own.
 */
package com.evdavan.aio.bean;

public class VipClose {
}
