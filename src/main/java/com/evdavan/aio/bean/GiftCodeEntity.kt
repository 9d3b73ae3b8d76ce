package com.evdavan.aio.bean

/**
 * A gift code the server lists for this user (GET trade/coupon): the 10-character code, its status
 * (1 redeemed, 2 expired, -1 invalid, else redeemable), the VIP days it gives and its due time (ms).
 */
class GiftCodeEntity {
    var code: String = ""
    var status: Int = 0
    var day: Int = 0
    var time: Long = 0
}
