/*
 * Opens one of four VIP page activities and puts the caller's optional extras into the intent.
 * startVipPage picks the class from whether a countdown is active in SecondVipActivity and from
 * two remote switches. It then hands off to the activity or fragment variant, which differ only in
 * what starts the intent and where a result returns.
 */
package com.evdavan.aio.vip;

import android.app.Activity;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import util.analytics.FirebaseEventUtil;

public class VipNavigator {

    /**
     * Extras are added only when set: from and soundName when non-null, and the page index when it
     * is 0 or more, so callers pass null or -1 to leave them out. A requestCode of -1 starts
     * without expecting a result; any other value sends the result back to the calling activity.
     */
    public static void startVipActivity(Class<?> clazz, Activity activity, String from, int selected, String soundName, int requestCode) {
        Intent intent = new Intent(activity, clazz);
        if (from != null)
            intent.putExtra(VipSettings.EXTRA_FROM, from);
        if (selected >= 0)
            intent.putExtra(VipSettings.EXTRA_PAGE_INDEX, selected);
        if (soundName != null)
            intent.putExtra(VipSettings.EXTRA_SOUND_NAME, soundName);
        if (requestCode == -1)
            activity.startActivity(intent);
        else
            activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Follows the same extras rules as startVipActivity, but the fragment starts the intent, so a
     * requested result arrives in the fragment's onActivityResult.
     */
    public static void startVipFragment(Class<?> clazz, Fragment fragment, String from, int selected, String soundName, int requestCode) {
        Intent intent = new Intent(fragment.getContext(), clazz);
        if (from != null)
            intent.putExtra(VipSettings.EXTRA_FROM, from);
        if (selected >= 0)
            intent.putExtra(VipSettings.EXTRA_PAGE_INDEX, selected);
        if (soundName != null)
            intent.putExtra(VipSettings.EXTRA_SOUND_NAME, soundName);
        if (requestCode == -1)
            fragment.startActivity(intent);
        else
            fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * Any context that is not a Fragment is cast to Activity. Any other type throws, and the catch
     * swallows it, so no page opens.
     */
    public static void startVipPage(Object context, String from, int selected, String soundName, int requestCode) {
        try {
            // Remote switches pick which VIP page variant is opened
            long vip1 = FirebaseEventUtil.parseCount(FirebaseEventUtil.vipPay2);
            // With a countdown active and vipPay2 parsing to 1, CountDownVipActivity opens. With
            // no countdown and vipLong parsing to 1, MainMenuVip1Activity opens. Any other value
            // picks the plain variant.
            if (context instanceof Fragment) {
                Fragment fragment = (Fragment) context;
                if (SecondVipActivity.isCountdownActive(fragment.getContext())) {
                    if (vip1 == 1)
                        startVipFragment(CountDownVipActivity.class, fragment, from, selected, soundName, requestCode);
                    else
                        startVipFragment(SecondVipActivity.class, fragment, from, selected, soundName, requestCode);
                } else {
                    if (FirebaseEventUtil.parseCount(FirebaseEventUtil.vipLong) == 1)
                        startVipFragment(MainMenuVip1Activity.class, fragment, from, selected, soundName, requestCode);
                    else
                        startVipFragment(MainMenuVipActivity.class, fragment, from, selected, soundName, requestCode);
                }

            } else {
                Activity activity = (Activity) context;
                // The activity branch passes the application context to the countdown check, and
                // the fragment branch passes the fragment's context.
                if (SecondVipActivity.isCountdownActive(activity.getApplicationContext())) {
                    if (vip1 == 1)
                        startVipActivity(CountDownVipActivity.class, activity, from, selected, soundName, requestCode);
                    else
                        startVipActivity(SecondVipActivity.class, activity, from, selected, soundName, requestCode);
                } else {
                    if (FirebaseEventUtil.parseCount(FirebaseEventUtil.vipLong) == 1)
                        startVipActivity(MainMenuVip1Activity.class, activity, from, selected, soundName, requestCode);
                    else
                        startVipActivity(MainMenuVipActivity.class, activity, from, selected, soundName, requestCode);
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
