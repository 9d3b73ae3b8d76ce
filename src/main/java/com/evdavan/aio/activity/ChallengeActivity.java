/*
 * Plain screen that only supplies its layout and log tag to the shared CommonActivity base.
 */
package com.evdavan.aio.activity;

import com.evdavan.aio.R;

public class ChallengeActivity extends util.android.support.CommonActivity {


	@Override
	protected int getContentViewLayoutRes() {
		return R.layout.activity_challenge;
	}

	@Override
	protected String getTag() {
		return "ChallengeActivity";
	}

}
