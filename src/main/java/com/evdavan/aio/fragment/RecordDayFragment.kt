/*
 * Shows one day's sleep records beside a calendar and lets the user pick a day, delete a record
 * section and start a backup. createView finds the views and wires the adapter and calendar
 * listeners. It then observes the view model's scheme dates: an empty result fills the list with
 * sample sections over a one-week range, while a non-empty one sets the range from
 * RecordDayViewModel.start to end, selects the last day and loads it through loadRecordsForDate.
 * Flags shared across callbacks decide what a tap may do: empty and scrollToSelectCalendar gate
 * date taps, backuping is set while a day's records load, and loading is set while a backup runs.
 * VipSettings.isVip() chooses the calendar mode and whether backup runs or the VIP page opens, and
 * it is read again on a preference change, an UpdateEvent or a delete.
 */
package com.evdavan.aio.fragment

import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.orhanobut.logger.Logger
import com.afollestad.materialdialogs.MaterialDialog
import com.haibin.calendarview.Calendar
import com.haibin.calendarview.CalendarLayout
import com.haibin.calendarview.CalendarView
import com.evdavan.aio.R
import com.evdavan.aio.activity.MainActivity
import com.evdavan.aio.activity.MainTab
import com.evdavan.aio.adapter.RecordDayAdapter
import com.evdavan.aio.bean.SectionModel
import com.evdavan.aio.bean.UpdateEvent
import com.evdavan.aio.record.VipRecordDetailsActivity
import com.evdavan.aio.viewmodel.RecordDayViewModel
import com.evdavan.aio.vip.VipNavigator
import com.evdavan.aio.vip.VipSettings
import java.text.DateFormat
import java.util.Calendar.DATE
import java.util.Calendar.DAY_OF_WEEK
import java.util.Calendar.MONTH
import java.util.Calendar.YEAR
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import util.DialogUtil
import util.SleepRecordUtils
import util.analytics.FirebaseEventUtil
import util.android.widget.RoundRectLayout
import util.android.widget.ToastUtils
import util.ui.PreferenceUtil

class RecordDayFragment : CommonFragment() {

    /**
     * Created on first use and scoped to this fragment, so every call below reaches the same view
     * model instance.
     */
    private val model by lazy { ViewModelProvider(this).get(RecordDayViewModel::class.java) }

    lateinit var recycler: RecyclerView
    lateinit var calendarView: CalendarView
    lateinit var loadingLayout: RelativeLayout
    lateinit var mBackupLayout: RelativeLayout
    lateinit var mBackupStateView: ImageView
    lateinit var mRotate: Animation
    lateinit var backup: ImageView
    lateinit var calMore: ImageView
    lateinit var calendarLayout: CalendarLayout
    lateinit var title: TextView
    lateinit var emptyMaskContainer: ConstraintLayout
    /**
     * Starts with an empty list; its content is only replaced through setList or remove, never
     * rebuilt.
     */
    private val adapter = RecordDayAdapter(ArrayList())

    /**
     * Holds the string form of the last clicked day, so onCalendarSelect can skip a reload when
     * that same day is clicked again while records are shown.
     */
    private var selectCal: String? = null
    /**
     * True from startBackup until backupRecord reports a result; while it holds, a delete click
     * shows a toast instead of the confirm dialog.
     */
    private var loading = false
    /**
     * Set true by loadRecordsForDate and cleared when its data arrives; onCalendarIntercept blocks
     * every date tap in between.
     */
    private var backuping = false
    /**
     * Set true only after real scheme dates are applied and the last day is loaded; it is cleared
     * for sample data and before a reload caused by an UpdateEvent.
     */
    private var scrollToSelectCalendar = false
    /**
     * Starts true and is set false only when scheme dates come back non-empty; nothing in this
     * class sets it back to true.
     */
    private var empty = true

    /**
     * Keys other than the VIP key, and a null key, are ignored.
     */
    private fun onPreferenceChanged(sp: SharedPreferences, key: String?) {
        if ("key_int_is_vip" == key) {
            // Vip state changed, refresh the calendar
            refreshVipState()
            model.getSchemeDate(requireContext())
        }
    }

    /**
     * Kept in a field so the same listener instance is passed to registerSpListener in createView
     * and to unregisterSpListener in onDestroy.
     */
    private val mPrefListener = SharedPreferences
        .OnSharedPreferenceChangeListener { preferences, key ->
            onPreferenceChanged(preferences, key)
        }

    override fun getContentViewLayoutRes(): Int {
        return R.layout.record_day_fragment_layout
    }

    override fun createView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) {
        // The EventBus subscription begins with the view and ends only in onDestroy.
        EventBus.getDefault().register(this)
        calendarView = findViewById(R.id.calendarView) as CalendarView
        emptyMaskContainer = findViewById(R.id.empty_mask_container) as ConstraintLayout
        calendarLayout = findViewById(R.id.calendarLayout) as CalendarLayout
        loadingLayout = findViewById(R.id.loading_layout) as RelativeLayout
        mBackupLayout = findViewById(R.id.backup_container) as RelativeLayout
        mBackupLayout.visibility = View.GONE
        mBackupStateView = findViewById(R.id.backup_state) as ImageView
        // The one rotation animation shared by startBackup, which starts it, and by
        // updateBackupState and onDestroy, which clear it.
        mRotate = AnimationUtils.loadAnimation(context, R.anim.rotate_anim)
        backup = findViewById(R.id.backup) as ImageView
        calMore = findViewById(R.id.cal_more) as ImageView
        title = findViewById(R.id.title) as TextView
        // Shows today's date in the default locale format until loadRecordsForDate replaces it
        // with the chosen day.
        title.text = with(DateFormat.getDateInstance(DateFormat.DEFAULT))
        {
            format(System.currentTimeMillis())
        }
        recycler = findViewById(R.id.recycler) as RecyclerView
        recycler.layoutManager = LinearLayoutManager(requireContext())
        recycler.adapter = adapter
        adapter.setEmptyView(R.layout.record_list_empty)
        // Only the delete view inside a row reports child clicks, so the child listener below
        // always means a delete request.
        adapter.addChildClickViewIds(R.id.delete)
        // While empty holds, the list contains sample sections, so taps on them are ignored rather
        // than opening details.
        adapter.setOnItemClickListener { _, _, position ->
            if (empty) return@setOnItemClickListener
            val sectionModel = adapter.data[position] as SectionModel
            val intent = Intent(context, VipRecordDetailsActivity::class.java)
            intent.putExtra("extra_section_end_id",
                sectionModel.section_id)
            startActivity(intent)
        }
        adapter.setOnItemChildClickListener { _, _, position ->
            if (loading) {
                ToastUtils.showToast(context, R.string.record_backing_up,
                    Toast.LENGTH_SHORT)
                return@setOnItemChildClickListener
            }
            // If the cast or the dialog setup throws, the stack trace is printed and the click
            // does nothing else.
            try {
                val sectionModel =
                    adapter
                    .data[position] as SectionModel
                DialogUtil.showDialog(
                    activity, -1,
                    R.string.record_fragment_delete_dlg_content,
                    R.string.record_fragment_delete_dlg_yes,
                    R.string.record_fragment_delete_dlg_no,
                    object : MaterialDialog.ButtonCallback() {
                        override fun onNegative(dialog: MaterialDialog) {
                            super.onNegative(dialog)
                            FirebaseEventUtil.sendSimpleEvent(context, "Records_Delete_btnNo")
                        }

                        override fun onPositive(dialog: MaterialDialog) {
                            // The observer is tied to the fragment's lifecycle, not the
                            // activity's. A false result shows a long toast, since 1 equals
                            // Toast.LENGTH_LONG.
                            model.deleteSections(requireContext(), sectionModel)
                                .observe(this@RecordDayFragment) {
                                    if (it) {
                                        FirebaseEventUtil.sendSimpleEvent(context, "Records_Delete_btnYes")
                                        // The observer runs after the dialog closes, so the list
                                        // may have changed by then. Check the item is still there before removing.
                                        if (adapter.data.contains(sectionModel)) {
                                            adapter.remove(sectionModel)
                                        }
                                        // refreshVipState fetches the backup state again, and
                                        // refreshCalendar clears the day's scheme mark if this
                                        // removal left the list empty.
                                        refreshVipState()
                                        refreshCalendar()
                                        // Carries the deleted section id to other EventBus
                                        // subscribers.
                                        EventBus.getDefault().post(com.evdavan.aio.record.RecordFragment.SectionEvent(sectionModel.section_id))
                                    } else Toast.makeText(context, getString(R.string.sync_no_server), 1).show()
                            }
                        }
                    })
                // Logged when the dialog opens, whatever the user then chooses.
                FirebaseEventUtil.sendSimpleEvent(context, "Records_btnDelete")
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        calendarView.setOnCalendarInterceptListener(object :
            CalendarView.OnCalendarInterceptListener {
            override fun onCalendarIntercept(calendar: Calendar): Boolean {
                // Returning true blocks the tapped date. With no records every date is blocked.
                // Until the records view is ready (scrollToSelectCalendar false) nothing is
                // blocked. After that a date is blocked while a day's records are loading, or when
                // its hasScheme() check fails.
                if (empty) return true
                if (!scrollToSelectCalendar) return scrollToSelectCalendar
                return if (!backuping && calendar.hasScheme()) false else true
            }

            override fun onCalendarInterceptClick(calendar: Calendar, isClick: Boolean) {}
        })
        calendarView.setOnCalendarSelectListener(object :
            CalendarView.OnCalendarSelectListener {
            override fun onCalendarOutOfRange(calendar: Calendar?) {}

            // Only user clicks load records; the first day is loaded directly by the scheme
            // observer instead.
            override fun onCalendarSelect(calendar: Calendar, isClick: Boolean) {
                if (isClick) {
                    // Clicking the day already shown returns early, but if its list is empty the
                    // same day is loaded again.
                    if (selectCal != null && calendar.toString() == selectCal && !adapter.data.isEmpty())
                        return
                    selectCal = calendar.toString()
                    // Clearing first keeps the previous day's rows off screen while the new day
                    // loads.
                    adapter.setList(ArrayList())
                    loadRecordsForDate(calendar)
                }
            }
        })
        // Points the expand arrow the other way while the month view is shown.
        calendarView.setOnViewChangeListener { isMonthView: Boolean ->
            calMore.rotation = if (isMonthView) 180f else 0f
        }
        // Only logs the first day of the new week and changes no state.
        calendarView.setOnWeekChangeListener { weeks: List<com.haibin.calendarview.Calendar?>? ->
            if (!weeks!!.isEmpty()) {
                val calendar = weeks[0]!!
                Logger.e("year>" + calendar.year + " month" + calendar.month)
            }
        }
        calendarView.setOnMonthChangeListener { year: Int, month: Int ->
            Logger.e("year>$year month$month")
        }

        // Each scheme list delivered to this observer rebuilds the range, the marks and the
        // selection.
        model.getSchemeDate(requireContext()).observe(this) {
            val calendar = java.util.Calendar.getInstance()
            if (it.isEmpty()) {
                adapter.setList(SleepRecordUtils.loadSampleSections())
                emptyMaskContainer.visibility = View.VISIBLE
                // Moves to the first day of the current week; for example, with weeks starting on
                // Sunday, a Wednesday moves back three days, and adding six days below then gives
                // the Saturday, a seven-day range.
                calendar.set(
                    DAY_OF_WEEK,
                    calendar.getActualMinimum(DAY_OF_WEEK)
                )
                val startYear = calendar[YEAR]
                // Calendar.MONTH is zero-based, so adding 1 gives the 1 to 12 month that setRange
                // takes here and below.
                val startMonth = calendar[MONTH] + 1
                val startDay = calendar[DATE]
                calendar.add(DATE, 6)
                calendarView.setRange(
                    startYear, startMonth, startDay,
                    calendar[YEAR], calendar[MONTH] + 1, calendar[DATE]
                )
                calendarView.clearSingleSelect()
                // Leaves date taps to the empty check, which blocks every date while sample data
                // is shown.
                scrollToSelectCalendar = false
                loadingLayout.visibility = View.GONE
            } else {
                emptyMaskContainer.visibility = View.GONE
                empty = false
                // RecordDayViewModel.start and end are read as epoch milliseconds bounding the
                // days that have records.
                calendar.timeInMillis = RecordDayViewModel.start
                val startYear = calendar[YEAR]
                val startMonth = calendar[MONTH] + 1
                val startDay = calendar[DATE]
                calendar.timeInMillis = RecordDayViewModel.end
                val endYear = calendar[YEAR]
                val endMonth = calendar[MONTH] + 1
                val endDay = calendar[DATE]
                // If setRange throws, the exception is dropped and the scheme dates below are
                // still applied.
                try {
                    calendarView.setRange(
                        startYear, startMonth, startDay,
                        endYear, endMonth, endDay
                    )
                } catch (e: Exception) {
                }
                calendarView.setSchemeDate(it)
                calendarView.clearSingleSelect()
                // The selection is moved to the last day with records, and the calendar is
                // scrolled there before that day is loaded.
                calendarView.selectedCalendar.year = endYear
                calendarView.selectedCalendar.month = endMonth
                calendarView.selectedCalendar.day = endDay
                calendarView.scrollToSelectCalendar()
                calendarView.update()
                loadRecordsForDate(calendarView.selectedCalendar)
                // Set only after the first load, so from here onCalendarIntercept blocks unmarked
                // days and days tapped during a load.
                scrollToSelectCalendar = true
            }
        }

        refreshVipState()
        PreferenceUtil.registerSpListener(mPrefListener)
        // The dialog shows until its checkbox is left checked at dismissal; after that a click
        // starts the backup at once.
        mBackupLayout.setOnClickListener {
            if (PreferenceUtil.getBooleanPref(
                    "key_backup_dialog_show", true)) {
                showBackupDialog()
            } else {
                startBackup()
            }
        }
        // The title and calMore act alike: VIP users toggle the calendar between expanded and
        // shrunk, and others are sent to the VIP page.
        title.setOnClickListener {
            if (VipSettings.isVip()) {
                if (calendarLayout.isExpand) {
                    calendarLayout.shrink()
                } else {
                    calendarLayout.expand()
                }
            } else {
                VipNavigator.startVipPage(this, tag,
                    2, "backup", 1002)
            }
        }
        calMore.setOnClickListener {
            if (VipSettings.isVip()) {
                if (calendarLayout.isExpand) {
                    calendarLayout.shrink()
                } else {
                    calendarLayout.expand()
                }
            } else {
                VipNavigator.startVipPage(this, tag,
                    2, "backup", 1002)
            }
        }
        (findViewById(R.id.button_container) as RoundRectLayout)
            .setOnClickListener {
                (requireActivity() as MainActivity).setCurrentTab(MainTab.SLEEP)
            }
    }

    /**
     * Undoes createView's registrations and stops any backup spin still running on the state icon.
     */
    override fun onDestroy() {
        super.onDestroy()
        PreferenceUtil.unregisterSpListener(mPrefListener)
        mBackupStateView.clearAnimation()
        EventBus.getDefault().unregister(this)
    }

    /**
     * An audio update only reloads the selected day. A non-backup update reloads scheme dates and
     * clears scrollToSelectCalendar, so no date is blocked until the observer finishes. A backup
     * update only refreshes VIP state.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(updateEvent: UpdateEvent) {
        if (updateEvent.isAudio) {
            loadRecordsForDate(calendarView.selectedCalendar)
            return
        }
        if (!updateEvent.isBackup) {
            scrollToSelectCalendar = false
            model.getSchemeDate(requireContext())
        }
        refreshVipState()
    }

    /**
     * Called after a delete: when the list is now empty, the selected day loses its scheme mark
     * and the selection is cleared. The record_vip_time preference is reset to an empty string in
     * every case.
     */
    private fun refreshCalendar() {
        if (adapter.data.isEmpty()) {
            calendarView.removeSchemeDate(calendarView.selectedCalendar)
            calendarView.clearSingleSelect()
            calendarView.update()
        }
        PreferenceUtil.putStringPref("record_vip_time", "")
    }

    private fun showBackupDialog() {

        val materialDialog: MaterialDialog =
            MaterialDialog.Builder(requireActivity())
            .backgroundColorRes( R.color.base_dlg_bg)
            .title(R.string.record_backup_title)
            .titleColorRes(R.color.white_transparent_80)
            .content(R.string.record_backup_dialog_content)
            .contentColorRes(R.color.white_transparent_50)
            .positiveText(R.string.record_backup_dialog_ok)
            .positiveColorRes(R.color.status_light)
            .negativeText(R.string.sleeping_time_dlg_cancel)
            .negativeColorRes(R.color.white_transparent_50)
            .checkBoxPromptRes(R.string.sleeping_never, true, null)
            .widgetColorRes(R.color.ic_blue_light)
            .callback(object : MaterialDialog.ButtonCallback() {
                override fun onNegative(dialog: MaterialDialog) {
                    super.onNegative(dialog)
                    FirebaseEventUtil.sendSimpleEvent(context, "Backup_Dialog_btnCancel")
                }

                override fun onPositive(dialog: MaterialDialog) {
                    startBackup()
                    dialog.dismiss()
                    if (VipSettings.isVip()) FirebaseEventUtil.sendSimpleEvent(context,"Backup_Dialog_btnBackup_Pro")
                    else FirebaseEventUtil.sendSimpleEvent(context,"Backup_Dialog_btnBackup_Free")
                }
            }).build()
        materialDialog.show()
        // Set after show() and read on any dismissal, whether by the positive button, the negative
        // button or cancel.
        materialDialog.setOnDismissListener {
            // When isPromptCheckBoxChecked holds at dismissal, the dialog is never shown again. Later clicks on the
            // backup area then go straight to startBackup.
            if (materialDialog.isPromptCheckBoxChecked)
                PreferenceUtil.putBooleanPref("key_backup_dialog_show", false)
        }
        FirebaseEventUtil.sendSimpleEvent(context, "Backup_Dialog_Show")
    }

    /**
     * Puts the day's date in the title, then chooses by the day's scheme. "delete" shows an empty
     * list without asking the model. "service" shows the loading overlay while records are
     * fetched, and any other scheme fetches without it. backuping stays true until the list is
     * filled.
     */
    fun loadRecordsForDate(calendar: Calendar) {
        title.text = with(DateFormat.getDateInstance(DateFormat.DEFAULT))
        {
            format(calendar.timeInMillis)
        }
        backuping = true
        if ("delete" == calendar.scheme) {
            adapter.setList(ArrayList())
            backuping = false
            loadingLayout.visibility = View.GONE
        } else {
            if ("service" == calendar.scheme) {
                loadingLayout.visibility = View.VISIBLE
            }
            model.getRecordTime(requireContext(), calendar.timeInMillis).observe(this) {
                adapter.setList(it)
                backuping = false
                loadingLayout.visibility = View.GONE
            }
        }
    }

    /**
     * Non-VIP users get the week view only; VIP users also get both views and the current backup
     * state from the model.
     */
    fun refreshVipState() {
        if (VipSettings.isVip()) {
            calendarLayout.setModeBothMonthWeekView()
        } else {
            calendarLayout.setModeOnlyWeekView()
        }
        if (VipSettings.isVip()) {
            model.getBackupState(requireActivity())
                .observe(this) {
                    updateBackupState(it)
                }
        }
    }

    /**
     * For VIP users the state icon spins and loading blocks deletes until backupRecord reports;
     * others are sent to the VIP page and nothing is backed up.
     */
    private fun startBackup() {
        if (VipSettings.isVip()) {
            mBackupStateView.setImageResource(R.drawable.main_activity_backup_loading)
            mBackupStateView.startAnimation(mRotate)
            loading = true
            model.backupRecord(requireActivity()).observe(this) {
                updateBackupState(it)
                loading = false
            }
            FirebaseEventUtil.sendSimpleEvent(requireContext(),"Backup_Click_Pro")
        } else {
            VipNavigator.startVipPage(this, tag,
                2, "backup", 1002)
            FirebaseEventUtil.sendSimpleEvent(requireContext(),"Backup_Click_Free")
        }
    }

    /**
     * A false state stops the spin, shows the complete and success icons and makes the backup area
     * unclickable. A true state shows the plain backup icons and leaves the area clickable, so
     * another backup can start.
     */
    private fun updateBackupState(stateBackuping: Boolean) {
        mBackupStateView.clearAnimation()
        mBackupStateView.setImageResource(
            if (!stateBackuping)
                R.drawable.main_activity_backup_complete else R.drawable.main_activity_backup
        )
        backup.setImageResource(
            if (!stateBackuping)
                R.drawable.main_activity_backup_success else R.drawable.main_activity_backup_frame
        )
        mBackupLayout.isClickable = stateBackuping
    }
}
