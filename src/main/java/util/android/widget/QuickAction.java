/*
 * Popup that lists ActionItems as rows, laid out horizontally or vertically, and shows them next
 * to an anchor view. The constructor inflates a layout that holds a tracks container and a
 * scroller. addActionItem inflates one row per item, wires its click handler and inserts it into
 * tracks in order. showAtAnchor measures the popup and places it above or below the anchor,
 * capping the scroller height when space is short. A click reports position and actionId to the
 * click listener, then dismisses unless the item is sticky. The dismiss listener fires only when
 * the popup closes without a non-sticky selection.
 */
package util.android.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.evdavan.aio.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup window, shows action list as icon and text.
 *
 */
public class QuickAction extends PopupWindows implements PopupWindow.OnDismissListener {
    private View rootView;
    private ViewGroup trackContainer;
    private final int orientation;
    private final LayoutInflater inflater;
    /**
     * The list index equals the position passed to the click listener, because items are appended
     * in the same order as actionCount grows.
     */
    private final List<ActionItem> actionItems = new ArrayList<>();
    private OnActionItemClickListener actionItemClickListener;
    private OnQuickDismissListener dismissListener;
    /**
     * Measured on the first showAtAnchor and reused afterwards; 0 means not yet measured.
     */
    private int cachedWidth = 0;
    private ScrollView scroller;
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;
    public static final int ANIM_GROW_FROM_LEFT = 1;
    public static final int ANIM_GROW_FROM_RIGHT = 2;
    public static final int ANIM_GROW_FROM_CENTER = 3;
    public static final int ANIM_REFLECT = 4;

    public static final int ANIM_AUTO = 5;

    private boolean actionSelected;
    private int animStyle;
    /**
     * actionCount counts items, while insertIndex counts children inserted into tracks, separators
     * included. Three horizontal items give actionCount 3 and insertIndex 5.
     */
    private int actionCount;
    /**
     * Selects the custom vertical row layout and the selected-row styling. Only the three-argument
     * constructor sets it, and that constructor also uses the alternate vertical popup layout.
     */
    private boolean customLayout;
    private int insertIndex;

    /**
     * Constructor for default vertical layout
     * @param context  Context
     */
    public QuickAction(Context context) {
        this(context, VERTICAL);
    }

    /**
     * Constructor allowing orientation override
     * @param context    Context
     */
    public QuickAction(Context context,int orientation, boolean customLayout) {
        // customLayout is assigned after inflateLayout; this is fine because only addActionItem
        // reads it.
        super(context);

        this.orientation = orientation;
        inflater         = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (orientation == HORIZONTAL) {
            inflateLayout(R.layout.popup_horizontal);
        } else {
            inflateLayout(R.layout.popup_vertical2);
        }
        animStyle        = ANIM_AUTO;
        actionCount      = 0;
        this.customLayout = customLayout;
    }

    public QuickAction(Context context,int orientation) {
        // customLayout keeps its default false here.
        super(context);

        this.orientation = orientation;
        inflater         = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (orientation == HORIZONTAL) {
            inflateLayout(R.layout.popup_horizontal);
        } else {
            inflateLayout(R.layout.popup_vertical);
        }
        animStyle        = ANIM_AUTO;
        actionCount      = 0;
    }

    /**
     * Inflates a row for the item, hides the icon or title view when that value is null, and
     * inserts the row at insertIndex. In horizontal mode a separator goes before every row except
     * the first.
     */
    public void addActionItem(ActionItem action,boolean hasSeperator) {
        actionItems.add(action);

        String title  = action.getTitle();
        Drawable icon = action.getIcon();

        View container;

        if (orientation == HORIZONTAL) {
            container = inflater.inflate(R.layout.action_item_horizontal, null);
        } else {
            if (customLayout) {
                container = inflater.inflate(R.layout.action_item_vertical_custom, null);
            } else {
                container = inflater.inflate(R.layout.action_item_vertical, null);
            }

        }
        // The row layouts must provide item_ll, divider_iv, iv_icon and tv_title; all of them are
        // used below.
        LinearLayout ll = (LinearLayout) container.findViewById(R.id.item_ll);
        ImageView divider = container.findViewById(R.id.divider_iv);
        ImageView img       = (ImageView)container.findViewById(R.id.iv_icon);
        TextView  text      = (TextView)container.findViewById(R.id.tv_title);

        if (icon != null){
            img.setImageDrawable(icon);
        } else {
            img.setVisibility(View.GONE);
        }
        if (title != null){
            text.setText(title);
            // Selected highlighting applies only to custom-layout rows that have a title.
            if (customLayout && action.isSelected()) {
                ll.setBackgroundResource(R.drawable.action_item_selected);
                text.setTextColor(0xFFFFFFFF);
            }
        } else {
            text.setVisibility(View.GONE);
        }

        // The index is captured now, so each row reports the position at which it was added.
        final int position = actionCount;

        final int actionId = action.getActionId();

        // The handler is on the inner item_ll, not on the outer container.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionItemClickListener != null) {
                    actionItemClickListener.onItemClick(QuickAction.this, position, actionId);
                }

                // Stickiness is read at click time, so setSticky after adding still applies.
                // actionSelected is set before dismiss so that onDismiss suppresses the dismiss
                // listener.
                if (!getAction(position).isSticky()) {
                    actionSelected = true;
                    dismiss();
                }
            }
        });

        container.setFocusable(true);
        container.setClickable(true);

        if (orientation == HORIZONTAL && actionCount != 0) {
            View separator = inflater.inflate(R.layout.horiz_separator, null);

            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.FILL_PARENT);

            separator.setLayoutParams(params);
            separator.setPadding(5, 0, 5, 0);

            trackContainer.addView(separator, insertIndex);

            insertIndex++;
        }
        // The per-row divider is always hidden.
        divider.setVisibility(View.GONE);
        trackContainer.addView(container, insertIndex);

        actionCount++;
        insertIndex++;
    }

    public ActionItem getAction(int index) {
        return actionItems.get(index);
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    /**
     * The layout must contain R.id.tracks and R.id.scroller. setContentView records the root so
     * that preShow's check passes.
     */
    public void inflateLayout(int layoutId) {
        rootView = (ViewGroup) inflater.inflate(layoutId, null);
        trackContainer = (ViewGroup) rootView.findViewById(R.id.tracks);

        scroller = (ScrollView) rootView.findViewById(R.id.scroller);

        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(rootView);
    }

    /**
     * preShow runs first and fails if there is no content. actionSelected is reset so that a
     * dismissal without a selection notifies the dismiss listener.
     */
    public void showAtAnchor(View anchor) {
        preShow();
        actionSelected = false;

        int xPos, yPos;

        int[] location = new int[2];

        anchor.getLocationOnScreen(location);

        Rect anchor_rect =
                new Rect(location[0], location[1], location[0] + anchor.getWidth(), location[1]+ anchor.getHeight());

        // Restores wrap-content height so a cap from an earlier show does not shrink this
        // measurement.
        ViewGroup.LayoutParams scrollerParams = scroller.getLayoutParams();
        scrollerParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        scroller.setLayoutParams(scrollerParams);

        rootView.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        int rootHeight= rootView.getMeasuredHeight();

        if (cachedWidth == 0){
            cachedWidth = rootView.getMeasuredWidth();
        }

        int screen_width = windowManager.getDefaultDisplay().getWidth();
        int screen_height= windowManager.getDefaultDisplay().getHeight();

        int xOffset = 20;

        int dyOffset   = 30;

        // If the popup would run past the right edge, its right edge is aligned with the anchor's,
        // clamped at 0. Otherwise it is centred on an anchor wider than itself, or placed 20 px
        // from the anchor's left. Screen 1080, anchor left 900 width 100, popup 300: 1200 > 1080,
        // so xPos = 700 and the popup ends at 1000.
        if ((anchor_rect.left + cachedWidth) >screen_width){
            xPos = anchor_rect.left - (cachedWidth-anchor.getWidth());
            xPos = xPos < 0 ? 0 : xPos;
        } else {
            if (anchor.getWidth() > cachedWidth){
                xPos = anchor_rect.centerX() -(cachedWidth/2);
            } else {
                xPos = anchor_rect.left + xOffset;
            }
        }

        //根据anchor上下方的可用空间决定弹出在anchor之上还是之下
        int dyTop            = anchor_rect.top;
        int dyBottom         = screen_height - anchor_rect.bottom;
        // A tie in available space places the popup below.
        boolean onTop        = (dyTop > dyBottom) ? true : false;
        if (onTop){
            // When it is too tall for the space above, the popup is pinned near the top and the
            // scroller is limited to the space above minus the anchor height.
            if (rootHeight > dyTop){
                yPos             = 15;
                ViewGroup.LayoutParams l = scroller.getLayoutParams();
                l.height         = dyTop - anchor.getHeight();
            } else {
                yPos = anchor_rect.top - rootHeight;
            }
        } else {
            // Below placement starts at the anchor's bottom and limits the scroller to the
            // remaining screen height when too tall.
            yPos = anchor_rect.bottom;

            if (rootHeight > dyBottom) {
                ViewGroup.LayoutParams l = scroller.getLayoutParams();
                l.height       =dyBottom;
            }
        }
        // Both placements are shifted up by 30 px; a below placement at anchor bottom 500 shows at
        // y 470.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos-dyOffset);
    }

    /**
     * Only runs after setOnDismissListener has registered this object with the PopupWindow.
     */
    @Override
    public void onDismiss() {
        if (!actionSelected && dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Listener for item click
     */
    public interface OnActionItemClickListener {
        void onItemClick(QuickAction source, int pos, int actionId);
    }

    /**
     * Listener for window dismiss
     */
    public interface OnQuickDismissListener {
        void onDismiss();
    }

    /**
     * Set listener for action item clicked.
     * @param listener Listener
     */
    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        actionItemClickListener = listener;
    }

    /**
     * Set listener for window dismissed. This listener will only be fired if
     * the quickaction dialog is dismissed by clicking outside the dialog or
     * clicking on sticky item.
     */
    public void setOnDismissListener(OnQuickDismissListener listener) {
        // Overload resolution picks the base PopupWindow.OnDismissListener version, routing window
        // dismissals into onDismiss, which then filters by actionSelected.
        setOnDismissListener(this);
        dismissListener = listener;
    }
}
