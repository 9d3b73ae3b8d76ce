package com.evdavan.aio.bean

/**
 * A card of the home feed (basis/sleep_activity). vipType: 0 for non-VIP users, 1 for VIP users,
 * 2 for all. type: 0 an event with a countdown, 1 an in-app page whose code is in url, 3 a
 * knowledge article, other a web page at url. The card shows between displayFrom and displayTo;
 * these and startTime/endTime read "yyyy-MM-dd HH:mm:ss".
 */
class HomeEntity {
    var displayFrom: String = ""
    var displayTo: String = ""
    var vipType: Int = 0
    var type: Int = 0
    var isClickable: Boolean = false
    var eventName: String = ""
    var url: String = ""
    var image: String = ""
    var title: String = ""
    var subTitle: String = ""
    var startTime: String = ""
    var endTime: String = ""
    var isOngoing: Boolean = false
}
