/*
 * Declares an empty class that holds no fields and defines no methods.
 */
package com.evdavan.aio.bean;

public class Exposed {
}
