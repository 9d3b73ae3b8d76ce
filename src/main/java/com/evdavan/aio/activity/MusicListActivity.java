/*
 * Shows the sound list screen: a pager of fragments fed by a MusicListViewModel kept in a shared
 * store owner, and a bottom bar that mirrors the player singleton's current song and progress.
 * onCreate requests the list, and onMusicListLoaded either builds the pager through setupPager or,
 * for an empty list, offers a retry dialog. playMusicItem records the chosen item in selectedItem,
 * then either offers a rewarded ad or opens the VIP page. A completed reward unlocks that same
 * item and refreshes the visible page. Player callbacks and changes to the VIP preference key both
 * refresh the fragments held in the fragments list.
 */
package com.evdavan.aio.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.MultiTransformation;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.evdavan.aio.R;
import com.evdavan.aio.bean.MusicEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.fragment.CommonFragment;
import com.evdavan.aio.fragment.MusicAdFragment;
import com.evdavan.aio.fragment.MusicFragment;
import com.evdavan.aio.fragment.MusicMixFragment;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.SongInfo;
import com.evdavan.aio.music.listenter.OnDefaultProgressListener;
import com.evdavan.aio.viewmodel.MusicListViewModel;
import com.evdavan.aio.viewmodel.MusicViewModelStoreOwner;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.admob.AdMobUtils;

import app.audio.db.SoundDbHelper;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

import util.android.support.CommonActivity;
import util.android.widget.SoundScapeSelector;
import util.android.widget.ToastUtils;
import android.widget.Toast;
import util.TimeUtils;
import util.AppStartup;
import util.MathUtil;
import util.DialogUtil;
import util.analytics.FirebaseEventUtil;
import util.ui.PreferenceUtil;

/**
 * 音乐列表界面
 */
public class MusicListActivity extends CommonActivity {
    private TabLayout tabLayout;
    private ViewPager2 viewPager;
    /**
     * Pages shown by the pager, in page order. The adapter hands out these same instances, and
     * titles holds the tab text at the matching index, so both lists must grow together.
     */
    private List<CommonFragment> fragments = new ArrayList<>();
    private List<String> titles = new ArrayList<>();

    /**
     * Obtained from MusicViewModelStoreOwner rather than from this activity, so the list outlives
     * this screen; it is cleared here when the retry dialog is declined.
     */
    MusicListViewModel viewModel;
    List<MusicFragmentListEntity> musicList;
    /**
     * The item last passed to playMusicItem. The reward flow reads its id and unlocks it, so it
     * must be set before the ad flow starts.
     */
    private MusicFragmentListEntity.MusicFragmentList selectedItem;

    // 加载中界面
    private RelativeLayout loadingLayout;

    private ImageView playImage, soundIcon, setTimeIcon;
    private ProgressWheel playProgress, loadingWheel;
    private TextView soundName, soundType;
    /**
     * Read from preferences in onCreate and again when the subscribe button is pressed;
     * showSoundChooser checks it for -3 and -4.
     */
    private int vipType;

    /**
     * Held in a field so the same listener instance can be unregistered in onDestroy.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = this::onPreferenceChanged;

    /**
     * 激励广告播放完成后调用。设置全部免费为true
     *
     * @param code 0为添加成功
     */
    private void onAdRewarded(Integer code) {
        // Only a code of 0 unlocks, and only while an item is selected; any other code leaves the
        // item locked and shows no message.
        if (code == 0 && null != selectedItem) {
            selectedItem.setFree(true);
            selectedItem.setUnlock(true);
            refreshCurrentFragment(); // 刷新当前的正在播放
            ToastUtils.showToast(this, getString(R.string.rewarded_ad_success), Toast.LENGTH_SHORT);
        }
    }

    /**
     * 激励广告看完后
     */
    private Unit observeRewardAd() {
        // Logs the completion event, then asks the view model to grant the reward for the selected
        // item's id.
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_complete");
        // The LiveData is observed with this activity as its lifecycle owner, so the observer is
        // dropped once the activity is destroyed.
        viewModel.requestReward(selectedItem.getLuId(), false).observe(this, this::onAdRewarded);
        // The Unit return type lets a Kotlin callback accept this method; it returns null.
        return null;
    }

    /**
     * 激励广告观看按钮
     */
    private void onWatchAdClicked(MaterialDialog dialog, Activity activity, View view) {
        // The dialog is closed before the ad is shown. setupRewardAd is handed over as the
        // callback, and it goes on to request the reward for selectedItem.
        dialog.dismiss();
        AdMobUtils.INSTANCE.showOpenAd(activity, true, this::setupRewardAd);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_dialog_one");
    }

    /**
     * 激励广告订阅按钮
     */
    private void onBuyClicked(MaterialDialog dialog, Activity activity, View view) {
        dialog.dismiss();
        // Read again at this point so the VIP dialog gets the currently stored type, not the one
        // read in onCreate.
        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        MainActivity.showVipDialog(activity, vipType);
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_dialog_all");
    }

    /**
     * 刷新fragment里的ad adapter
     */
    private void refreshAdFragments() {
        // Nothing to refresh before setupPager has filled the list.
        if (fragments.size() == 0) {
            return;
        }
        for (CommonFragment fragment : fragments) {
            // Only MusicAdFragment pages have a selection to refresh; other page types are
            // skipped.
            if (fragment instanceof MusicAdFragment) {
                ((MusicAdFragment) fragment).refreshSelection();
            }
        }
    }

    /**
     * 刷新当前fragment的adapter
     */
    private void refreshCurrentFragment() {
        // Guards callbacks that arrive before the music list has loaded and setupPager has run.
        if (fragments.size() == 0) {
            return;
        }
        ((MusicFragment) fragments.get(viewPager.getCurrentItem())).refreshAdapter();
    }

    /**
     * 网络错误提示和功能Dialog
     */
    private void showNetErrorDialog() {
        // Shown when the loaded list is empty. Retry shows the loading layout and fetches again;
        // declining clears the shared view-model store and closes the screen.
        DialogUtil.showDialog(this, -1, R.string.net_error_dialog_content,
                R.string.net_error_dialog_again, R.string.net_error_dialog_later, false, new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        // Clearing the store drops the cached MusicListViewModel, so the next
                        // visit to this screen builds a fresh one and fetches again.
                        MusicViewModelStoreOwner.getInstance().clearStore();
                        MusicListActivity.this.finish();
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // The loading layout is shown again before the request, so the user sees
                        // that the retry is running.
                        loadingLayout.setVisibility(View.VISIBLE);
                        viewModel.fetchMusicList();
                    }
                });
    }

    /**
     * 激励广告弹框
     */
    private void showRewardedAdDialog(Activity activity, int saveId) {
        // Skips the dialog when there is no activity or it is finishing, because a window cannot
        // be shown for a finishing activity.
        if (null == activity || activity.isFinishing()) {
            return;
        }
        // Inflated with a null parent because MaterialDialog attaches it as its custom view.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.rewarded_ad_dialog, null);
        MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);
        builder.customView(contentView, false);
        // Not cancelable, so the user can leave it only through its three buttons: watch,
        // subscribe or close.
        builder.cancelable(false);
        MaterialDialog dialog = builder.build();
        // A transparent window background lets only the custom layout's own shape show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
        FirebaseEventUtil.sendSimpleEvent(getContext(), "ad_rv_dialog");

        // Listeners are attached after show and capture dialog and activity, so each handler can
        // dismiss the dialog itself.
        contentView.findViewById(R.id.ad_container).setOnClickListener(view -> onWatchAdClicked(dialog, activity, view));
        contentView.findViewById(R.id.buy_container).setOnClickListener(view -> onBuyClicked(dialog, activity, view));
        contentView.findViewById(R.id.close_image).setOnClickListener(view -> dialog.dismiss());
    }

    /**
     * 打开VIP页面，冻结期和保留期时提示管理订阅
     */
    private void showSoundChooser(String tag) {
        try {
            // The vip types -3 and -4 get a manage-subscription dialog instead of the VIP page;
            // their string resources name a suspension period and a retention period.
            if (vipType == -3) {
                VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_suspension_period_content);
                return;
            }
            if (vipType == -4) {
                VipSettings.showManageSubscriptionDialog(getActivity(), R.string.google_retention_period_content);
                return;
            }
            // Any other vip type, including the default 0, opens the VIP page with the selected
            // item's id as the tag.
            VipNavigator.startVipPage(getActivity(), "SoundSettingChoose", -2, tag, 1002);
            FirebaseEventUtil.sendSimpleEvent(getContext(), "SoundScape_Choose_Pro");
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 刷新音乐在播放view
     */
    private void updateNowPlaying(SongInfo data) {
        // A null song means nothing is loaded yet, and the bar keeps its layout defaults.
        if (null == data) {
            return;
        }
        // Only MusicEntity songs carry a cover and a category, so other SongInfo types leave the
        // bar unchanged.
        if (data instanceof MusicEntity) {
            MusicEntity entity = (MusicEntity) data;
            // Center-crop runs before circle-crop, so a cover of any aspect ratio becomes a filled
            // circle.
            RequestOptions options = RequestOptions.bitmapTransform(new MultiTransformation<>(new CenterCrop(), new CircleCrop()));
            Glide.with(getContext()).asBitmap().apply(options).placeholder(R.mipmap.ic_logo).load(entity.getCover()).into(soundIcon);
            MusicPlayerUtils instance = MusicPlayerUtils.INSTANCE;
            // While the service is running and buffering, the spinner replaces the play button;
            // otherwise the button's selected state mirrors isPlaying.
            if (instance.isBuffer() && instance.isService()) {
                loadingWheel.setVisibility(View.VISIBLE);
                playImage.setVisibility(View.GONE);
            } else {
                loadingWheel.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setSelected(instance.isPlaying());
            }
            soundName.setText(entity.getName());
            soundType.setText(entity.getCateName());
            refreshCurrentFragment(); // 刷新当前的正在播放
        }
    }

    private void setTabTitle(TabLayout.Tab tab, int position) {
        // TabLayoutMediator calls this for each page, so titles must have an entry for every index
        // the adapter reports.
        tab.setText(titles.get(position));
    }

    /**
     * SharedPreferences.OnSharedPreferenceChangeListener的实现
     */
    private void onPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the VIP flag key. The finishing check avoids touching fragments while the
        // activity is going away.
        if (!isFinishing() && "key_int_is_vip".equals(key)) {
            refreshCurrentFragment();
            refreshAdFragments();
        }
    }

    /**
     * 音乐列表获取成功监听。
     *
     * @param list 音乐列表
     */
    private void onMusicListLoaded(List list) {
        musicList = list;
        // An empty list is treated as a network failure, so the retry dialog is shown instead of
        // the pager.
        if (musicList.size() > 0) {
            setupPager();
        } else {
            showNetErrorDialog();
        }
        // Hidden in both branches; the retry path shows it again.
        loadingLayout.setVisibility(View.GONE);
    }

    private void onPlayClicked(View v) {
        // Opens the full player only while the playback service is running, so tapping an idle bar
        // does nothing.
        if (!MusicPlayerUtils.INSTANCE.isService()) {
            return;
        }
        startActivity(new Intent(this, MusicPlayActivity.class));
    }

    private void onTimeClicked(View v) {
        // The selector is built around the tapped view and this activity, and no reference to it
        // is kept here.
        new SoundScapeSelector(v, this);
    }

    public void playMusicItem(MusicFragmentListEntity.MusicFragmentList item) {
        // addFree is true only when at least two days have passed since AppFirstOpenTime and the
        // user is not VIP. If the first-open time was stored three days ago, the result is 3 and 3
        // >= 2. With no stored time the current time is used, which gives 0 days and so false.
        boolean addFree = TimeUtils.daysBetween(PreferenceUtil.getLongPref("AppFirstOpenTime", System.currentTimeMillis()),
                System.currentTimeMillis()) >= 2L && !VipSettings.isVip();
        // Stored before branching because the reward callbacks and the chooser both read it.
        selectedItem = item;
        // The rewarded dialog needs both the ad rule for rewarded_key with 3 and addFree.
        // Otherwise the VIP page opens directly and an fcp event with the item name is logged.
        if (AdMobUtils.INSTANCE.determineShowAd("rewarded_key", 3) && addFree) {
            showRewardedAdDialog(getActivity(), selectedItem.getLuId());
        } else {
            showSoundChooser(selectedItem.getLuId() + "");
            SoundDbHelper.getInstance(getContext()).updateEvent("fcp", 1L, selectedItem.getName());
        }
    }

    /**
     * 初始化fragment和标题
     */
    protected void setupPager() {
        // The mix page is the page added here, at index 0.
        fragments.add(MusicMixFragment.newMixInstance(-2));
        // A recreated activity gets back the page the pager showed, and the adapter does not
        // create it again, so the list takes that one instead.
        for (Fragment restored : getSupportFragmentManager().getFragments()) {
            if (restored instanceof MusicMixFragment) {
                fragments.set(0, (MusicMixFragment) restored);
            }
        }
        // The title is added at the same index as its fragment.
        titles.add(getResources().getString(R.string.mix_title));
        viewPager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
        // The limit equals the page count, so every page stays created while offscreen.
        viewPager.setOffscreenPageLimit(fragments.size());
        viewPager.setAdapter(new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public CommonFragment createFragment(int position) {
                // Returns the held instance instead of a new one, so the pager's pages are the
                // same objects the refresh methods call into.
                return fragments.get(position);
            }

            @Override
            public int getItemCount() {
                return fragments.size();
            }
        });
        // The true argument turns on autoRefresh, so the tabs are rebuilt whenever the adapter's
        // data changes.
        new TabLayoutMediator(tabLayout, viewPager, true, this::setTabTitle).attach();
        if (viewModel.favoriteList.size() == 0) {
            viewPager.setCurrentItem(1);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTitle(R.string.df_sound_setting_activity_title);
        super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy through the same field instance.
        PreferenceUtil.registerSpListener(preferenceListener);
        // Clears the app's tracked activities and then registers this one.
        AppStartup.getInstance().clearActivities();
        AppStartup.getInstance().addActivity(this);

        vipType = PreferenceUtil.getIntPref("key_int_vip_type", 0);
        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager2) findViewById(R.id.view_pager);
        // The tab row is hidden even though setupPager attaches it to the pager.
        tabLayout.setVisibility(View.GONE);
        loadingLayout = (RelativeLayout) findViewById(R.id.loading_layout);
        MusicViewModelStoreOwner owner = MusicViewModelStoreOwner.getInstance();
        // Scoped to the shared owner rather than to this activity, so reopening the screen reuses
        // the same view model and its list.
        viewModel = new ViewModelProvider(owner).get(MusicListViewModel.class);
        // The list arrives through onMusicListLoaded. The views that setupPager and
        // onMusicListLoaded touch, loadingLayout and the pager, are looked up before this line.
        viewModel.fetchMusicList().observe(this, this::onMusicListLoaded);
        // 下面是底部播放栏相关
        playImage = findViewById(R.id.sound_play2);
        soundIcon = findViewById(R.id.sound_iv);
        playProgress = findViewById(R.id.sound_play_progress);
        loadingWheel = findViewById(R.id.sound_loading2);
        setTimeIcon = findViewById(R.id.set_time_iv2);
        soundName = findViewById(R.id.sound_name2);
        soundType = findViewById(R.id.sound_type);
        // Registered under this class. The player calls these methods on playback events to keep
        // the bottom bar in step.
        MusicPlayerUtils.INSTANCE.addListener(getClass(), new OnDefaultProgressListener() {
            @Override
            public void onClose() {
                // On close the progress ring is reset to empty.
                playProgress.setProgress(0);
            }

            @Override
            public void onError() {
                loadingWheel.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
                refreshCurrentFragment();
            }

            @Override
            public void onStart() {
                loadingWheel.setVisibility(View.GONE);
                playImage.setVisibility(View.VISIBLE);
                playImage.setSelected(MusicPlayerUtils.INSTANCE.isPlaying());
                refreshCurrentFragment();
            }

            @Override
            public void onLongProgress(long mMax, long mProgress) {
                // The wheel takes a fraction, so progress is divided by max; for example, 30000 of
                // 120000 gives 0.25.
                playProgress.setProgress((float) MathUtil.divide(mProgress, mMax, 2));
            }

            @Override
            public void onCurrentSong(@org.jetbrains.annotations.Nullable SongInfo mSongInfo) {
                // updateNowPlaying refreshes the current page itself for MusicEntity songs; this
                // extra call also covers null and other song types.
                updateNowPlaying(mSongInfo);
                refreshCurrentFragment();
            }
        });
        // Toggles playback directly on the player; the listener callbacks above update the
        // button's state.
        playImage.setOnClickListener(view -> MusicPlayerUtils.INSTANCE.playOrPause());
        SongInfo songInfo = MusicPlayerUtils.INSTANCE.getCurrentSong();
        // Fills the bar at once for a song that was already playing before this screen opened.
        updateNowPlaying(songInfo);
        // The whole sound_play area opens the full player, while the inner play image only toggles
        // playback.
        findViewById(R.id.sound_play).setOnClickListener(this::onPlayClicked);
        setTimeIcon.setOnClickListener(this::onTimeClicked);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        PreferenceUtil.unregisterSpListener(preferenceListener);
    }

    @Override
    protected void onPostCreate(@Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Runs only for non-VIP users, and not while another ad is already showing.
        if (!VipSettings.isVip() && !AdMobUtils.isShowing) {
            FirebaseEventUtil.sendSimpleEvent(getContext(), "SoundScape_Settings_Show");
            AdMobUtils admobUtil = AdMobUtils.INSTANCE;
            // The interstitial loads only when the ad rule allows it for the count parsed from the
            // lullaby setting.
            if (admobUtil.determineShowAd("music_interstitial", (int) FirebaseEventUtil.parseCount(FirebaseEventUtil.adInterCountInLullaby))) {
                admobUtil.loadInterstitialAd(this, "music_interstitial", false);
            }
        }
    }

    /**
     * Public with a Unit return so it fits the callback passed to showOpenAd. The result is always
     * null.
     */
    public Unit setupRewardAd() {
        // Logs the completion and requests the reward for selectedItem through the view model.
        observeRewardAd();
        return null;
    }

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_music_list;
    }

    @Override
    protected String getTag() {
        return "MusicListActivity";
    }
}
