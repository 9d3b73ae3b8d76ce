/*
 * Shows the screen for a running sleep session and switches to an alarm-ringing view whenever
 * StatusDispatcher reports a nonzero status. createView builds the views in init and registers a
 * status listener, a shared-preference listener and a music progress listener. onViewCreated picks
 * the mode, checks the battery in sleep mode, and starts a one-second clock message that keeps
 * posting itself until onDestroy clears the handler. Pulling the sleep door posts a StopSleepEvent
 * on the default EventBus, and pulling the alarm door runs closeAlarm. onDestroyView removes the
 * listeners and resets StatusDispatcher and SleepingActivity.mSource to 0.
 */
package com.evdavan.aio.sleeping;

import android.Manifest;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.LinearLayoutCompat;

import app.status.StatusDispatcher;
import app.audio.db.SampleDbHelper;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.request.RequestOptions;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.evdavan.aio.R;
import com.evdavan.aio.activity.AlarmManageActivity;
import com.evdavan.aio.activity.MusicListActivity;
import com.evdavan.aio.bean.AlarmEntity;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.fragment.CommonFragment;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.SongInfo;
import com.evdavan.aio.music.listenter.OnDefaultProgressListener;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.SleepSamplingService;
import com.evdavan.control.alarm.AlarmForegroundService;
import com.evdavan.control.alarm.AlarmUtils;
import com.evdavan.control.play.AlarmPlayer;
import com.evdavan.view.NoteBottomSheetDialog;

import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

import util.PreferenceKeys;
import util.DialogUtil;
import util.SpanUtil;
import util.StatusBarUtil;
import util.TimeFormatter;
import util.android.widget.NoiseView;
import util.analytics.FirebaseEventUtil;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import util.navigation.ContextUtil;
import util.rxview.DensityUtil;
import util.rxview.RxView;
import util.ui.PreferenceUtil;
import util.ui.PullDoorView;

public class SleepingFragment extends CommonFragment {
	/**
	 * Passed as the source tag when the VIP page is opened from handleNoteClick.
	 */
	public static final String TAG = "SleepingFragment";

	// sIsAlive indicates whether an instance currently exists
	public static boolean sIsAlive = false;
	/**
	 * The only message the handler acts on; each time it is handled it is posted again 1000 ms
	 * later.
	 */
	private static final int MSG_CLOCK_UPDATE = 1;
	/**
	 * Compared in onActivityResult, where any result other than -1 (Activity.RESULT_OK) dismisses
	 * the notes dialog.
	 */
	private static final int REQUEST_VIP_ACTIVITY = 1012;
	public static boolean sDebugMp3Recording = false;
	private TextView noiseText;
	private NoiseView noiseView;
	/**
	 * VIP type read once in init from key_int_vip_type, default 0; handleNoteClick treats -3 and
	 * -4 as special cases.
	 */
	private int mType;

	/**
	 * In 24-hour mode the result is plain hour:minute text. Otherwise the short 12-hour time is
	 * followed by two spaces and the am/pm marker, and SpanUtil sizes the am/pm part at 16dp. Any
	 * Throwable is printed, and the builder assigned last is returned, which may be the empty one.
	 */
	public static SpannableStringBuilder buildTimeText(Context context) {
		SpannableStringBuilder timeText = new SpannableStringBuilder();
		try {

			if (TimeFormatter.is24Hour) {
				String time = TimeFormatter.hourMinuteFormat.format(System.currentTimeMillis());
				timeText = SpannableStringBuilder.valueOf(time);
			} else {
				String shortTime = TimeFormatter.shortTime12Format.format(System.currentTimeMillis());
				String amPm = "  " + TimeFormatter.amPmFormat.format(System.currentTimeMillis());
				timeText = SpanUtil.applySize(shortTime + amPm, DensityUtil.dpToPx(context, 16), false, amPm);
			}

		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
		return timeText;
	}

	private TextView mSleepingText, mAlarmText;

	/**
	 * Read once in init through SleepingActivity.readSectionStartId with -1 as the default; it
	 * keys the goal-duration database update and the notes dialog.
	 */
	private long mLastSectionStartId;
	private View mSleepAlarmContainer;

	/**
	 * Holds the player row's views; it is filled in init and read by the click consumer and the
	 * progress listener.
	 */
	private PlayContainer mPlayContainer;
	/**
	 * Holds the alarm-mode views and its snooze logic; it is attached to this fragment in init.
	 */
	private AlarmViews mAlarmViews;
	private PullDoorView alarmPull;
	private PullDoorView sleepPull;
	ImageView mKillContainer;
	private LinearLayout mNoteContainer;
	View topView;

	View mGoalClick;
	TextView goalText;
	/**
	 * Kept so the key listener can dismiss the dialog after Save or Cancel.
	 */
	private DurGoalTimeDialog mDurGoalTimeDialog;

	/**
	 * Posting the next tick before updating keeps the one-second loop alive. Status 0 refreshes
	 * the sleep clock; any other status refreshes the alarm clock and recomputes snooze
	 * visibility. Only onDestroy stops the loop.
	 */
	@SuppressLint("HandlerLeak")
	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_CLOCK_UPDATE) {
				sendEmptyMessageDelayed(MSG_CLOCK_UPDATE, 1000);
				if (StatusDispatcher.getStatus() == 0) {
					if (mSleepingText != null) {
						mSleepingText.setText(buildTimeText(getContext()));
					}
				} else {
					if (mAlarmViews.mAlarmText != null) {
						mAlarmViews.mAlarmText.setText(buildTimeText(getContext()));
					}
					setViewAlarmSnooze();
				}
			}
		}
	};

	/**
	 * A single consumer for every subscribed view, dispatching on the identity of the view that
	 * was clicked.
	 */
	private final RxView.Consumer<View> mRxOnClick = new RxView.Consumer<View>() {
		@Override
		public void accept(View v) {
			if (v == mSleepAlarmContainer || v == mAlarmText) {
				// Request code 2 makes onActivityResult refresh the alarm text when the alarm
				// manager returns.
				ContextUtil.startFragmentActivityForResult(getFragment(), AlarmManageActivity.class, 2);
				FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_btnAlarm");
			} else if (v == mPlayContainer.mBtnImage || v == mPlayContainer.mLoading) {
				MusicPlayerUtils utils = MusicPlayerUtils.INSTANCE;
				FirebaseEventUtil.sendSimpleEvent(getContext(), !utils.isPlaying() ? "Sleeping_Player_btnPlay" : "Sleeping_Player_btnPause");
				utils.playOrPause();
			} else if (v == mPlayContainer.musicList) {
				startActivity(new Intent(getContext(), MusicListActivity.class));
			} else if (v == mNoteContainer) {
				handleNoteClick();
			} else if (v == mKillContainer) {
				handleKillClick();
			} else if (v == mGoalClick) {
				// A new dialog is built on each tap; its key listener handles saving, cancelling
				// and dismissal.
				mDurGoalTimeDialog = new DurGoalTimeDialog(getActivity());
				mDurGoalTimeDialog.mOnKeyListener = mDurGoalTimeDialogOnKey;
				mDurGoalTimeDialog.show();
				FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleep_Goal");
			} else if (v == mAlarmViews.mSnoozeText) {
				mAlarmViews.onClick(v);
			}
		}
	};
	/**
	 * Positive opens a web page chosen by the device manufacturer name in lower case; negative
	 * only logs an event.
	 */
	private final MaterialDialog.ButtonCallback mKillDialogCallback = new MaterialDialog.ButtonCallback() {
		@Override
		public void onPositive(MaterialDialog dialog) {
			FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_Warn_btnLearnMore");
			ContextUtil.openUrl(getContext(), "http://dontkillmyapp.com/" + Build.MANUFACTURER.toLowerCase());
		}

		@Override
		public void onNegative(MaterialDialog dialog) {
			FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_Warn_btnNotNow");
		}
	};

	@Override
	protected void createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Set true here and false in onDestroyView, so it reflects whether a view of this fragment
		// exists.
		sIsAlive = true;
		// Must run before the listeners below, because their callbacks touch views that init looks
		// up.
		init();
		StatusDispatcher.addListener(mStatusListener);
		PreferenceUtil.registerSpListener(mPrefChange);

		MusicPlayerUtils utils = MusicPlayerUtils.INSTANCE;
		// Fills the player row at once, so a song that is already playing shows up before any
		// callback arrives.
		initCurrent(utils.getCurrentSong());

		// Set true here and back to false in onDestroy.
		PreferenceKeys.flag = true;
		// Keyed by getClass(); onDestroyView removes the listener with the same key.
		utils.addListener(getClass(), new OnDefaultProgressListener() {
			@Override
			public void onError() {
				// Hides the loading wheel and shows the play button, selected while playing;
				// onStart does the same.
				mPlayContainer.mLoading.setVisibility(View.GONE);
				mPlayContainer.mBtnImage.setVisibility(View.VISIBLE);
				mPlayContainer.mBtnImage.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
			}

			@Override
			public void onStart() {
				mPlayContainer.mLoading.setVisibility(View.GONE);
				mPlayContainer.mBtnImage.setVisibility(View.VISIBLE);
				mPlayContainer.mBtnImage.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
			}

			@Override
			public void onCurrentSong(SongInfo song) {
				initCurrent(song);
				FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_Player_Show");
				// Resets the elapsed time for a new song; onStringProgress then replaces it with
				// each progress string.
				mPlayContainer.musicTime.setText("00:00");
			}

			@Override
			public void onStringProgress(@NonNull final String total, @NonNull final String progress) {
				mPlayContainer.musicTime.setText(progress);
			}
		});

	}

	/**
	 * Does nothing for null, and only handles MusicEntity songs. It sets the activity background
	 * from the cover and loads the cover center-cropped with 10dp rounded corners. The loading
	 * wheel replaces the button only while the player is buffering and its service is bound.
	 */
	private void initCurrent(SongInfo songInfo) {
		if (songInfo == null) {
			return;
		}
		if (songInfo instanceof MusicEntity) {
			MusicEntity item = (MusicEntity) songInfo;
			updateBackground(item.getCover());
			Glide.with(requireContext())
				.asBitmap()
				.load(item.getCover())
				.apply(RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new RoundedCorners(DensityUtil.dpToPx(requireContext(), 10)))))
				.into(mPlayContainer.mMusicImage);
			MusicPlayerUtils utils = MusicPlayerUtils.INSTANCE;
			if (utils.isBuffer() && utils.isService()) {
				mPlayContainer.mLoading.setVisibility(View.VISIBLE);
				mPlayContainer.mBtnImage.setVisibility(View.GONE);
			} else {
				mPlayContainer.mLoading.setVisibility(View.GONE);
				mPlayContainer.mBtnImage.setVisibility(View.VISIBLE);
				mPlayContainer.mBtnImage.setSelected(utils.isPlaying());
			}
			mPlayContainer.mTitleText.setText(item.getName());
		}
	}

	@Override
	public void onActivityResult(int requestCode, final int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// Request code 2 is the alarm-management screen started from the click consumer.
			if (requestCode == 2) {
				updateAlarm3();
			} else if (requestCode == REQUEST_VIP_ACTIVITY) {
				if (resultCode == -1) {
				} else {
					if (dialog != null) {
						dialog.dismiss();
						dialog = null;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		PreferenceKeys.flag = false;
		// Removing every message ends the self-posting clock loop.
		if (null != mHandler) {
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	@Override
	protected int getContentViewLayoutRes() {
		return R.layout.sleeping_fragment;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		sIsAlive = false;
		StatusDispatcher.removeListener(mStatusListener);
		PreferenceUtil.unregisterSpListener(mPrefChange);

		// The music service is unbound only when the screen was entered with source 0; both values
		// are then reset so the next instance starts in sleep mode.
		if (SleepingActivity.mSource == 0) {
			MusicPlayerUtils.INSTANCE.unBindService();
		}

		StatusDispatcher.setStatus(0);
		SleepingActivity.mSource = 0;
		MusicPlayerUtils.INSTANCE.removeListener(getClass());
		// Cancels both door animations so they do not outlive the view.
		stopAnimator();
	}

	@Override
	public void onPause() {
		super.onPause();
		// onResume restarts both the noise animation and the door animations.
		noiseView.stopAnimations();
		stopAnimator();
	}

	@Override
	public void onResume() {
		super.onResume();
		noiseView.startAnimations();
		startAnimator();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		try {
			showModeViews(StatusDispatcher.getStatus());

			// 检查电量
			if (StatusDispatcher.getStatus() == 0) {
				// The low-battery warning is shown only on entering sleep mode, not in alarm mode.
				checkPower();
			}

			// The first tick is sent now; each tick then posts the next.
			mHandler.obtainMessage(MSG_CLOCK_UPDATE).sendToTarget();

			PreferenceUtil.putLongPref("AccelerometerHelper_onSensorChanged", 0);
			//记录sleepingActivity创建次数
			int createSleepingCount = PreferenceUtil.getIntPref("SleepingActivity_create_count", 0);
			PreferenceUtil.putIntPref("SleepingActivity_create_count", ++createSleepingCount);
			updateAlarm3();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops the ringing and the snooze loop, replaces AlarmUtils.blankAlarm with a new entity, and
	 * calls AlarmForegroundService.startAlarm before the alarm text is refreshed. With source 0,
	 * setting the status to 0 makes mStatusListener switch back to the sleep view. With any other
	 * source the alarm is marked not playing and the activity is finished.
	 */
	private void closeAlarm() {
		AlarmPlayer.getInstance(getContext()).stop();
		mAlarmViews.stopSnoozeLoop();
		AlarmUtils.blankAlarm = new AlarmEntity();
		AlarmForegroundService.isInFuture = false;
		FirebaseEventUtil.sendSimpleEvent(getContext(), "Alarm_Ring_btnStop");
		AlarmForegroundService.startAlarm(getContext());
		updateAlarm3();
		FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_wakeup_end");
		if (SleepingActivity.mSource == 0) {
			StatusDispatcher.setStatus(0);
		} else {
			AlarmPlayer.getInstance(getContext()).stop();
			AlarmForegroundService.isAlarmPlaying = false;
			if (getActivity() != null) {
				getActivity().finish();
			}
		}
	}

	/**
	 * Every status change goes straight to showModeViews.
	 */
	private final StatusDispatcher.StatusListener mStatusListener = new StatusDispatcher.StatusListener() {
		@Override
		public void onStatusChanged(int event) {
			showModeViews(event);
		}
	};

	private final SharedPreferences.OnSharedPreferenceChangeListener mPrefChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only the alarm-activated key refreshes the alarm text; all other keys are ignored.
			if ("key_alarm_activated".equals(key)) {
				updateAlarm3();
			}
		}
	};

	/**
	 * Status 0 shows the sleep door. Any other status pauses music, closes the notes dialog, shows
	 * the alarm door reset to its start position, and logs the alarm page view.
	 */
	private void showModeViews(int event) {
		if (event == 0) {
			sleepPull.setVisibility(View.VISIBLE);
			alarmPull.setVisibility(View.GONE);
			mSleepingText.setText(buildTimeText(getContext()));
		} else {
			MusicPlayerUtils.INSTANCE.pause();
			sleepPull.setVisibility(View.GONE);
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			alarmPull.setVisibility(View.VISIBLE);
			alarmPull.reset();
			mAlarmViews.mAlarmText.setText(buildTimeText(getContext()));
			FirebaseEventUtil.sendSimpleEvent(getContext(), "alarm_wakeup_pgshow");
		}
	}

	/**
	 * Shows the time range of the next alarm, or the sleep_alarm_off string when AlarmUtils
	 * returns null.
	 */
	private void updateAlarm3() {
		String supportText = getContext().getResources().getString(R.string.sleep_alarm_off);
		AlarmEntity next = AlarmUtils.getNextAlarm();
		mAlarmText.setText(next != null ? AlarmUtils.formatAlarmTimeRange(next) : supportText);
	}

	/**
	 * Looks up every view, subscribes clicks, and starts the observers. It runs from createView
	 * before any listener is registered.
	 */
	private void init() {
		int statusHeight = StatusBarUtil.getStatusBarHeight(getContext());
		mType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
		// noinspection ConstantConditions
		mLastSectionStartId = SleepingActivity.readSectionStartId(getContext(), -1L);
		mSleepingText = (TextView) findViewById(R.id.sleeping_text);
		RxView.clicks(mSleepingText).subscribe(mRxOnClick);
		mSleepingText.setText(buildTimeText(getContext()));

		mSleepAlarmContainer = findViewById(R.id.alarm_container);
		RxView.clicks(mSleepAlarmContainer).subscribe(mRxOnClick);
		mSleepAlarmContainer.setOnLongClickListener(mOnLongClick);

		mAlarmText = (TextView) findViewById(R.id.alarm_text);
		mAlarmText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		RxView.clicks(mAlarmText).subscribe(mRxOnClick);
		mAlarmText.setOnLongClickListener(mOnLongClick);
		noiseText = (TextView) findViewById(R.id.noise_text);
		noiseView = (NoiseView) findViewById(R.id.noise);

		mAlarmViews = new AlarmViews();
		mAlarmViews.onAttach(getContext(), this);
		mAlarmViews.mAlarmRootView = findViewById(R.id.alarm_view);

		mAlarmViews.mAlarmText = (TextView) findViewById(R.id.sleeping_alarm_text);
		mAlarmViews.mAlarmText.setText(buildTimeText(getContext()));
		mAlarmViews.mSnoozeText = (TextView) findViewById(R.id.snooze_text);
		RxView.clicks(mAlarmViews.mSnoozeText).subscribe(mRxOnClick);

		mPlayContainer = new PlayContainer();
		mPlayContainer.mMusicImage = (ImageView) findViewById(R.id.sleeping_music);
		mPlayContainer.mTitleText = (TextView) findViewById(R.id.player_title_text);
		mPlayContainer.musicTime = (TextView) findViewById(R.id.music_time);
		mPlayContainer.musicList = (ImageView) findViewById(R.id.music_list);
		RxView.clicks(mPlayContainer.musicList).subscribe(mRxOnClick);
		mPlayContainer.mBtnImage = (ImageView) findViewById(R.id.player_btn_image);
		mPlayContainer.mLoading = (ProgressWheel) findViewById(R.id.progress_wheel);

		// The 200 ms throttle stops a double tap from toggling play and pause twice.
		RxView.clicks(mPlayContainer.mBtnImage).subscribeThrottled(mRxOnClick, 200, TimeUnit.MILLISECONDS);
		RxView.clicks(mPlayContainer.mLoading).subscribeThrottled(mRxOnClick, 200, TimeUnit.MILLISECONDS);

		mKillContainer = (ImageView) findViewById(R.id.kill_container);
		topView = findViewById(R.id.top_view);
		// Pushes the top bar down by the status bar height.
		LinearLayout.LayoutParams params = (LinearLayoutCompat.LayoutParams) topView.getLayoutParams();
		params.topMargin = statusHeight;
		topView.setLayoutParams(params);

		RxView.clicks(mKillContainer).subscribe(mRxOnClick);

		// INVISIBLE below Android 9 keeps the button's layout space while hiding it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			mKillContainer.setVisibility(View.VISIBLE);
		} else {
			mKillContainer.setVisibility(View.INVISIBLE);
		}

		mNoteContainer = (LinearLayout) findViewById(R.id.note_container);
		RxView.clicks(mNoteContainer).subscribe(mRxOnClick);

		alarmPull = (PullDoorView) findViewById(R.id.alarm_pull);
		sleepPull = (PullDoorView) findViewById(R.id.sleep_pull);
		alarmPull.setListener(this::closeAlarm);
		// The sleep door posts a StopSleepEvent on the default EventBus; the alarm door closes the
		// alarm directly.
		sleepPull.setListener(() -> EventBus.getDefault().post(new StopSleepEvent()));

		mGoalClick = findViewById(R.id.goal_click);
		goalText = (TextView) findViewById(R.id.goal_text);
		RxView.clicks(mGoalClick).subscribe(mRxOnClick);
		// Each init re-reads the stored goal, shows it, and writes it to the current section
		// asynchronously.
		long durGoalTime = DurGoalTimeDialog.readTime(getContext());
		goalText.setText(TimeFormatter.formatDurationMillis(durGoalTime));
		SampleDbHelper.getInstance(getContext()).updateSectionDurGoalAsync(mLastSectionStartId, durGoalTime);

		startAnimator();
		findViewById(R.id.noise_help).setOnClickListener(this::s_showNoiseHelp);
		SleepSamplingService.volumeLiveData.observe(this, v -> {
			// -3 marks "no reading": NA, a zero bar and the occupy overlay. Any other value shows
			// the integer part, so 42.7 displays as "42dB", while the bar uses 42.7.
			if (v.floatValue() == -3) {
				noiseText.setText("NA");
				noiseView.setPerHeight(0);
				findViewById(R.id.occupy).setVisibility(View.VISIBLE);
			} else {
				noiseText.setText(v.intValue() + "dB");
				noiseView.setPerHeight(v.floatValue());
				if (findViewById(R.id.occupy).getVisibility() == View.VISIBLE) {
					findViewById(R.id.occupy).setVisibility(View.GONE);
				}
			}
		});
		// Without RECORD_AUDIO the noise bar and its layout are hidden, but the observer above
		// stays registered.
		boolean granted = getContext().getPackageManager().checkPermission(Manifest.permission.RECORD_AUDIO, getContext().getPackageName()) == PackageManager.PERMISSION_GRANTED;
		if (!granted) {
			noiseView.setVisibility(View.INVISIBLE);
			findViewById(R.id.noise_layout).setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * The notes dialog; it is closed and nulled when alarm mode is shown or when the VIP screen
	 * returns a result other than -1.
	 */
	NoteBottomSheetDialog dialog;

	/**
	 * VIP users get the notes dialog for the current section. Otherwise type -3 shows the
	 * suspension message, -4 shows the retention message, and any other type opens the VIP page.
	 */
	private void handleNoteClick() {
		FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_Notes_Click");
		if (VipSettings.isVip()) {
			dialog = new NoteBottomSheetDialog(mLastSectionStartId);
			dialog.show(getChildFragmentManager(), "sleeping");
		} else {
			if (mType == -3) {
				VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_suspension_period_content);
			} else if (mType == -4) {
				VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_retention_period_content);
			} else {
				VipNavigator.startVipPage(getActivity(), TAG, 4, "sleeping_notes", -1);
			}
		}
	}

	private void handleKillClick() {
		FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_Warn_Click");
		DialogUtil.showDialog(getActivity(), -1,
			R.string.sleeping_fragment_kill_dlg_content,
			R.string.sleeping_fragment_kill_dlg_pos,
			R.string.sleeping_fragment_kill_dlg_neg,
			R.color.dialog_btn_text,
			R.color.white_transparent_50,
			true, mKillDialogCallback, null);
	}

	/**
	 * Animations of the sleep and alarm stop arrows; they are replaced on each startAnimator call.
	 */
	AnimatorSet set;
	AnimatorSet setAlarm;

	/**
	 * Cancelling the old sets first keeps repeated calls from init and onResume from stacking
	 * animations. Each set loops forever over 2000 ms, fading alpha 1→0.5→1 and moving the image
	 * 0→80→0 px down.
	 */
	private void startAnimator() {
		if (set != null) {
			set.cancel();
		}
		if (setAlarm != null) {
			setAlarm.cancel();
		}
		ObjectAnimator animator = ObjectAnimator.ofFloat(findViewById(R.id.stop_image), "alpha", 1f, 0.5f, 1f);
		animator.setRepeatCount(ValueAnimator.INFINITE);
		ObjectAnimator animator2 = ObjectAnimator.ofFloat(findViewById(R.id.stop_image), "translationY", 0f, 80, 0);
		animator2.setRepeatCount(ValueAnimator.INFINITE);

		set = new AnimatorSet();
		set.setInterpolator(new AccelerateDecelerateInterpolator());
		set.playTogether(animator, animator2);
		set.setDuration(2000);
		set.start();

		ObjectAnimator animatorA = ObjectAnimator.ofFloat(findViewById(R.id.alarm_stop_image), "alpha", 1f, 0.5f, 1f);
		animatorA.setRepeatCount(ValueAnimator.INFINITE);
		ObjectAnimator animatorAT = ObjectAnimator.ofFloat(findViewById(R.id.alarm_stop_image), "translationY", 0f, 80, 0);
		animatorAT.setRepeatCount(ValueAnimator.INFINITE);

		setAlarm = new AnimatorSet();
		setAlarm.setInterpolator(new AccelerateDecelerateInterpolator());
		setAlarm.playTogether(animatorA, animatorAT);
		setAlarm.setDuration(2000);
		setAlarm.start();
	}

	private void stopAnimator() {
		if (set != null) {
			set.cancel();
		}
		if (setAlarm != null) {
			setAlarm.cancel();
		}
	}

	/**
	 * A non-null cover goes to the activity; null falls back to the default drawable. If the host
	 * is not a SleepingActivity, the cast exception is caught and printed.
	 */
	private void updateBackground(String cover) {
		try {
			if (cover != null) {
				((SleepingActivity) getActivity()).setBackground(cover);
			} else {
				((SleepingActivity) getActivity()).mContainer.setImageDrawable(getContext().getResources().getDrawable(R.drawable.sleeping_alarm_bg));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private final DialogInterface.OnKeyListener mDurGoalTimeDialogOnKey = new DialogInterface.OnKeyListener() {
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// The dialog reports its buttons through this listener, using DialogInterface button
			// constants as the key code. Save re-reads the stored goal, then updates the label and
			// the section row.
			if (keyCode == DialogInterface.BUTTON_POSITIVE) {
				if (getContext() != null) {
					long durGoalTime = DurGoalTimeDialog.readTime(getContext());
					goalText.setText(TimeFormatter.formatDurationMillis(durGoalTime));
					SampleDbHelper.getInstance(getContext()).updateSectionDurGoalAsync(mLastSectionStartId, durGoalTime);
					FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepGoal_Timer_btnSave");
				}
			} else if (keyCode == DialogInterface.BUTTON_NEGATIVE) {
				if (getContext() != null) {
					FirebaseEventUtil.sendSimpleEvent(getContext(), "SleepGoal_Timer_btnCancel");
				}
			}
			// The dialog is dismissed for any key code, and false is returned.
			if (mDurGoalTimeDialog != null) {
				mDurGoalTimeDialog.mDialog.dismiss();
			}
			return false;
		}
	};

	/**
	 * A one-button information dialog about the noise level; its callback only defers to the
	 * default.
	 */
	private void s_showNoiseHelp(View v) {
		DialogUtil.showDialog(getActivity(), R.string.noise_level_title, R.string.noise_hlep_content,
			R.string.sleeping_activity_low_battery_button, -1, R.color.white_transparent_50,
			R.color.dialog_btn_text, false,
			new MaterialDialog.ButtonCallback() {
				@Override
				public void onAny(MaterialDialog dialog) {
					super.onAny(dialog);
				}
			}, null);
	}

	/**
	 * On Android 6 and newer a long press on the alarm row asks SleepingActivity to request
	 * battery permission. Both paths return false, so the event is reported as not consumed.
	 */
	private final View.OnLongClickListener mOnLongClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (v == mSleepAlarmContainer
				|| v == mAlarmText) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					SleepingActivity.initBatteryPermission(getContext());
				}
				return false;
			}
			return false;
		}
	};

	/**
	 * Example: the alarm is at T and now is T-90s with a positive lead time, so while not snoozing
	 * the button is shown. In non-smart mode with a 300000 ms snooze interval, delta is 90000,
	 * which is less than 300000, so the button is hidden again. Any Throwable is printed and the
	 * visibility is left as it was.
	 */
	private void setViewAlarmSnooze() {
		try {
			long snoozeTime = AlarmUtils.getLeadTimeMillis(AlarmUtils.blankAlarm);
			long currentTime = System.currentTimeMillis();
			long alarmTime = AlarmUtils.getAlarmTime(AlarmUtils.blankAlarm);
			if (!AlarmViews.getIsSnooze()) {
				if (snoozeTime > 0 && currentTime < alarmTime - 1000 * 60) {
					mAlarmViews.mSnoozeText.setVisibility(View.VISIBLE);
				} else {
					mAlarmViews.mSnoozeText.setVisibility(View.GONE);
				}
			}

			if (!AlarmUtils.isSnoozeSmartMode(AlarmUtils.blankAlarm)) {
				//如果不是智能snooze模式，且时间间隔小于默认snooze时间值时，隐藏snooze入口
				long delta = alarmTime - currentTime;
				if (delta < AlarmUtils.getSnoozeMillisOrDefault(AlarmUtils.blankAlarm)) {
					mAlarmViews.mSnoozeText.setVisibility(View.GONE);
				}
			}

		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}
	}

	/**
	 * Returns early when charging or full, and warns at 30% or less. Example: 30% on battery shows
	 * the dialog, and 31% does not.
	 */
	private void checkPower() {
		int status = -1;
		try {
			BatteryManager mBatteryManager = (BatteryManager) requireContext().getSystemService(Context.BATTERY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				status = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_STATUS);
				if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
					return;
				int property = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				if (property <= 30) {
					showLowBatteryDialog();
				}
			} else {
				// Before Android 8 the charging status comes from the sticky battery broadcast,
				// read by registering a null receiver.
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				Intent batteryStatus = getContext().registerReceiver(null, ifilter);
				status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				if (status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL)
					return;
				int property = mBatteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
				if (property <= 30) {
					showLowBatteryDialog();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The event is logged after the dialog is requested.
	 */
	private void showLowBatteryDialog() {
		DialogUtil.showDialog(getActivity(), R.string.sleeping_activity_low_battery_title,
			R.string.sleeping_activity_low_battery_content, -1,
			R.string.sleeping_activity_low_battery_button, null);
		FirebaseEventUtil.sendSimpleEvent(getContext(), "Sleeping_LowBat_Show");
	}

	/**
	 * Moves the sleep door back to its start position; sleepPull exists only after init has run.
	 */
	public void show(){
		sleepPull.reset();
	}

	/**
	 * An empty marker posted on the default EventBus when the sleep door is pulled open.
	 */
	public static class StopSleepEvent {
	}

}
