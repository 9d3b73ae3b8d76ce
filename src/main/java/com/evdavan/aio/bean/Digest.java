/*
 * Four public long fields with no methods, all zero until assigned.
 */
package com.evdavan.aio.bean;

public class Digest {

    public long appVcode;
    public long section_start_date;
    public long section_end_date;
    public long section_id;
}
