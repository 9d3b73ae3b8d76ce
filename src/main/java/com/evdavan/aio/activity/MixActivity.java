/*
 * The editor keeps its part list in a MusicListViewModel taken from a shared store owner, and all
 * playing state in the MixPlayerUtils singleton; after each change the screen's play button and
 * volume rows are rebuilt from that singleton. A tap on a part does one of four things: it removes
 * a checked part, sends a pro part to the paywall for a non-VIP user, selects a part whose file is
 * already on disk, or downloads the part first on an io thread. Saving copies each current player
 * into a MixEntity and stores the mix through the view model. Only after the store reports success
 * is the mix inserted into the view model's in-memory lists and the screen closed. Leaving the
 * screen cancels downloads and stops the preview.
 */
package com.evdavan.aio.activity;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.evdavan.aio.R;
import com.evdavan.aio.adapter.MixPartAdapter;
import com.evdavan.aio.bean.MixPartEntity;
import com.evdavan.aio.bean.MixPlayerEntity;
import com.evdavan.aio.bean.MixSingleEntity;
import com.evdavan.aio.bean.MusicFragmentListEntity;
import com.evdavan.aio.music.MusicPlayerUtils;
import com.evdavan.aio.music.entity.MixEntity;
import com.evdavan.aio.viewmodel.MusicListViewModel;
import com.evdavan.aio.viewmodel.MusicViewModelStoreOwner;
import com.evdavan.aio.vip.VipNavigator;
import com.evdavan.aio.vip.VipSettings;
import com.evdavan.control.play.Mp3Paths;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import util.JsonUtil;
import util.MixPlayerUtils;
import util.android.support.CommonActivity;
import util.android.widget.ToastUtils;
import util.rxview.DensityUtil;

import com.evdavan.view.MixSaveDialog;

/**
 * The mix editor opened from the mix page's "add" tile: tapping a part (downloaded first into the
 * mix folder) adds it to the looping preview (MixPlayerUtils), tapping it again removes it; each
 * playing part has its own volume bar. Save names the mix (MixSaveDialog) and stores it in
 * mix_table with its parts as MixEntity JSON, then lists it on the mix page.
 */
public class MixActivity extends CommonActivity {

    private MusicListViewModel viewModel;
    private MixPartAdapter adapter;
    /**
     * The same list object the adapter was built with; it is refilled in place so the adapter sees
     * the new items.
     */
    private final List<MixPartEntity> parts = new ArrayList<>();
    private LinearLayoutCompat volumeLayout;
    private ImageView playView;
    /**
     * Holds the running downloads so onDestroy can cancel them.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private final OkHttpClient client = new OkHttpClient();

    @Override
    protected int getContentViewLayoutRes() {
        return R.layout.activity_mix;
    }

    @Override
    protected String getTag() {
        return "MixActivity";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The preview plays its own players, so the soundscape player is paused meanwhile.
        MusicPlayerUtils.INSTANCE.pause();

        RecyclerView recyclerView = findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new MixPartAdapter(parts);
        recyclerView.setAdapter(adapter);
        // The position indexes parts directly, the same list the adapter shows.
        adapter.setOnItemClickListener((baseAdapter, view, position) -> onPartClicked(position));

        volumeLayout = findViewById(R.id.volume_layout);
        playView = findViewById(R.id.play);
        playView.setOnClickListener(v -> togglePlay());
        findViewById(R.id.save).setOnClickListener(v -> save());

        // Taken from the shared store owner rather than from this activity, so the lists that
        // addToMixPage edits belong to a view model other screens can reach.
        viewModel = new ViewModelProvider(MusicViewModelStoreOwner.getInstance()).get(MusicListViewModel.class);
        viewModel.fetchMixParts().observe(this, list -> {
            for (MixPartEntity part : list) { // the model keeps the last editor's marks
                part.setCheck(false);
                part.setLoading(false);
            }
            parts.clear();
            parts.addAll(list);
            adapter.notifyDataSetChanged();
        });
        // Sets the play button before any part is chosen; with no players it shows as stopped.
        updatePlayView();
    }

    private void onPartClicked(int position) {
        MixPartEntity part = parts.get(position);
        // A tap during the part's download is ignored, so one part never starts two downloads.
        if (part.isLoading()) {
            return;
        }
        // Unchecking drops the part's player, then rebuilds the volume rows so the removed part's
        // bar disappears.
        if (part.isCheck()) {
            part.setCheck(false);
            adapter.getItemColor(part);
            MixPlayerUtils.INSTANCE.removeMixPlayer(part);
            adapter.notifyItemChanged(position);
            refreshVolumes();
            updatePlayView();
            return;
        }
        // Pro parts are for VIP users only; the others are sent to the VIP page.
        if (part.isPro() && !VipSettings.isVip()) {
            VipNavigator.startVipPage(this, "MixActivity", -1, part.getName(), 1002);
            return;
        }
        // Both the stored flag and the file are checked, so a part marked downloaded whose file
        // has gone is fetched again.
        if (part.isDownload() && Mp3Paths.mixFileExists(this, part.getName() + ".mp3")) {
            selectPart(part, position);
        } else {
            download(part, position);
        }
    }

    /**
     * The player must be added before refreshVolumes and updatePlayView, since both read
     * MixPlayerUtils.
     */
    private void selectPart(MixPartEntity part, int position) {
        part.setCheck(true);
        adapter.getItemColor(part);
        MixPlayerUtils.INSTANCE.addMixPlayer(part);
        adapter.notifyItemChanged(position);
        refreshVolumes();
        updatePlayView();
    }

    /**
     * Fetches the part's audio into the mix folder (as "name.mp3", the file MixPlayerUtils
     * plays), marks it downloaded in mix_part_table and adds it to the preview.
     */
    private void download(MixPartEntity part, int position) {
        // Marks the tile busy at once, so onPartClicked ignores further taps until the result
        // arrives.
        part.setLoading(true);
        adapter.notifyItemChanged(position);
        // The path is computed here on the main thread and captured; the callable below runs on an
        // io thread.
        String path = Mp3Paths.getMixFilePath(this, part.getName() + ".mp3");
        disposables.add(Observable.fromCallable(() -> {
                    File target = new File(path);
                    // The body goes to a .tmp file that is renamed only after the whole copy, so
                    // an interrupted download never leaves a partial name.mp3 that mixFileExists
                    // would accept.
                    File temp = new File(path + ".tmp");
                    Request request = new Request.Builder().url(part.getUrl()).build();
                    try (Response response = client.newCall(request).execute()) {
                        // A non-2xx reply or a missing body ends in the error callback instead of
                        // writing a file.
                        if (!response.isSuccessful() || response.body() == null) {
                            throw new java.io.IOException("download failed: " + response.code());
                        }
                        try (InputStream in = response.body().byteStream();
                             OutputStream out = new FileOutputStream(temp)) {
                            // Copies in 8 KB chunks until read returns -1 at end of stream.
                            byte[] bytes = new byte[8192];
                            int read;
                            while ((read = in.read(bytes)) != -1) {
                                out.write(bytes, 0, read);
                            }
                        }
                    }
                    // renameTo reports failure by returning false, so it is turned into an
                    // exception to reach the error callback.
                    if (!temp.renameTo(target)) {
                        throw new java.io.IOException("rename failed");
                    }
                    return true;
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ok -> {
                    part.setLoading(false);
                    part.setDownload(true);
                    // Persists the downloaded flag, so a later tap can skip the download while the
                    // file is still there.
                    viewModel.saveMixPart(part);
                    selectPart(part, position);
                }, throwable -> {
                    // On failure the tile only leaves its loading state; the part stays unchecked
                    // and not downloaded.
                    part.setLoading(false);
                    adapter.notifyItemChanged(position);
                    ToastUtils.showToast(this, R.string.downloading_fail_title, Toast.LENGTH_SHORT);
                }));
    }

    /**
     * One row per playing part: its icon and a volume bar (0..100 %).
     */
    private void refreshVolumes() {
        // Rebuilt from scratch on every change, so the rows always match the current players and
        // their order.
        volumeLayout.removeAllViews();
        // 40 dp icons and 8 dp padding, converted to pixels for the screen density.
        int size = DensityUtil.dpToPx(this, 40f);
        int padding = DensityUtil.dpToPx(this, 8f);
        for (MixPlayerEntity player : MixPlayerUtils.INSTANCE.getMixPlayers()) {
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setPadding(padding, padding, padding, padding);

            ImageView icon = new ImageView(this);
            icon.setBackgroundResource(R.drawable.circular_bg);
            icon.setBackgroundTintList(ColorStateList.valueOf(player.getColor()));
            icon.setPadding(padding, padding, padding, padding);
            Glide.with(this).load(player.getIcon()).into(icon);
            row.addView(icon, new LinearLayout.LayoutParams(size, size));

            SeekBar seekBar = new SeekBar(this);
            seekBar.setMax(100);
            // Volume is a 0..1 float shown as a percentage: 0.35 gives progress 35, and the int
            // cast truncates, so 0.355 also shows 35.
            seekBar.setProgress((int) (player.getVolume() * 100));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                    // The entity's setter also applies the value to its MediaPlayer, so the change
                    // is heard while dragging; progress 50 gives volume 0.5.
                    player.setVolume(progress / 100f);
                }

                @Override
                public void onStartTrackingTouch(SeekBar bar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar bar) {
                }
            });
            // Width 0 with weight 1 lets the bar fill the room left beside the icon.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, size, 1f);
            row.addView(seekBar, params);
            volumeLayout.addView(row);
        }
    }

    private void togglePlay() {
        // With no parts there is nothing to play, so the button does nothing.
        if (MixPlayerUtils.INSTANCE.getMixPlayers().isEmpty()) {
            return;
        }
        if (MixPlayerUtils.INSTANCE.getPlayState()) {
            MixPlayerUtils.INSTANCE.pause();
        } else {
            MixPlayerUtils.INSTANCE.play();
        }
        updatePlayView();
    }

    private void updatePlayView() {
        // Shown as playing only when some part exists and the shared player reports that it is
        // playing.
        playView.setSelected(!MixPlayerUtils.INSTANCE.getMixPlayers().isEmpty() && MixPlayerUtils.INSTANCE.getPlayState());
    }

    private void save() {
        List<MixPlayerEntity> players = MixPlayerUtils.INSTANCE.getMixPlayers();
        // An empty mix is refused silently, so the dialog never opens without players.
        if (players.isEmpty()) {
            return;
        }
        // The dialog's callback is a Kotlin function, so the Java lambda returns Unit.INSTANCE.
        new MixSaveDialog(this, (dialog, name) -> {
            saveMix(dialog, name);
            return Unit.INSTANCE;
        }).show();
    }

    private void saveMix(MixSaveDialog dialog, String name) {
        // Each playing part becomes a MixEntity carrying its current volume, so the saved mix
        // keeps the levels set here.
        List<MixEntity> mixes = new ArrayList<>();
        for (MixPlayerEntity player : MixPlayerUtils.INSTANCE.getMixPlayers()) {
            MixEntity mix = new MixEntity();
            mix.setMixId(player.getMixId());
            mix.setName(player.getName());
            mix.setCover(player.getIcon());
            mix.setPath(player.getPath());
            mix.setVolume(player.getVolume());
            mixes.add(mix);
        }
        MixSingleEntity single = new MixSingleEntity();
        single.setName(name);
        // The first part's cover becomes the mix icon; save opens the dialog only when there are
        // players.
        single.setIcon(mixes.get(0).getCover());
        single.setMixType(0);
        single.setMix(mixes);
        single.setMixJson(JsonUtil.toJson(mixes));
        // Only a true result adds the mix and closes the dialog and screen; on null or false the
        // dialog stays open.
        viewModel.saveMixSingle(single).observe(this, saved -> {
            if (saved == null || !saved) {
                return;
            }
            addToMixPage(single);
            dialog.dismiss();
            finish();
        });
    }

    /**
     * Puts the saved mix on the mix page the way MusicListViewModel lists stored mixes: type 3
     * after the "add" tile.
     */
    private void addToMixPage(MixSingleEntity single) {
        MusicFragmentListEntity.MusicFragmentList item = new MusicFragmentListEntity.MusicFragmentList();
        item.setType(3);
        item.setMix(single.getMix());
        item.setCover(single.getIcon());
        item.setLuId((int) single.getId());
        item.setFavTime(single.getFavTime());
        item.setFav(single.isFav());
        item.setName(single.getName());
        item.setFree(true);
        item.setCateName(getString(R.string.mix_title));
        // The new mix goes to the front of mixList, newest first.
        viewModel.mixList.add(0, single);
        List<MusicFragmentListEntity.MusicFragmentList> tracks = viewModel.allTrackList;
        // If the first track is type 4, the new mix goes after it at index 1, otherwise at the
        // head: [type 4, A] becomes [type 4, new, A], and [A] becomes [new, A].
        int index = !tracks.isEmpty() && tracks.get(0).getType() == 4 ? 1 : 0;
        tracks.add(index, item);
    }

    @Override
    protected void onDestroy() {
        // Cancels unfinished downloads so their callbacks cannot reach destroyed views, then ends
        // the preview before the activity goes.
        disposables.clear();
        MixPlayerUtils.INSTANCE.stop();
        super.onDestroy();
    }
}
