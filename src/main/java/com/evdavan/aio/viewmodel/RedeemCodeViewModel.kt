/*
 * Fetches gift codes and redeems a coupon through the API service on the IO scheduler. Each call
 * posts its result to a single-event live data and returns that live data for the caller to
 * observe. Both calls assign the shared disposable field, so a newer request replaces the
 * reference to the earlier one.
 */
package com.evdavan.aio.viewmodel

import io.reactivex.schedulers.Schedulers
import com.google.gson.JsonObject
import com.evdavan.aio.bean.GiftCodeEntity
import com.evdavan.aio.bean.Result
import com.evdavan.aio.network.RetrofitClient

class RedeemCodeViewModel : BaseViewModel() {

    private val giftCodes = SingleLiveData<MutableList<GiftCodeEntity>>()
    private val redeemCodeResult = SingleLiveData<Int>()

    fun getCodes(): SingleLiveData<MutableList<GiftCodeEntity>> {
        disposable = RetrofitClient.getInstance().apiService.getGiftCodes()
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result: Result<MutableList<GiftCodeEntity>> -> giftCodes.postValue(result.data) },
                { giftCodes.postValue(ArrayList()) }
            )
        return giftCodes
    }

    fun redeemCode(code: String): SingleLiveData<Int> {
        val params = JsonObject().apply {
            addProperty("coupon", code)
        }
        disposable = RetrofitClient.getInstance().apiService.redeemCoupon(params)
            .subscribeOn(Schedulers.io())
            .subscribe(
                { result: Result<Any> -> redeemCodeResult.postValue(result.code) },
                // -200 marks a failed request
                { redeemCodeResult.postValue(-200) }
            )
        return redeemCodeResult
    }
}
