package util.android.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Data for one QuickAction entry. actionId is -1 when not given.
 */
public class ActionItem {
    private Drawable          icon;
    private Bitmap            thumb;
    private String            title;
    private int        actionId = -1;
    private boolean             selected;
    private boolean             sticky;

    public ActionItem() {
        this(-1,null,null);
    }

    /**
     * Constructor
     *
     * @param icon {@link Drawable} action icon
     */
    public ActionItem(Drawable icon) {
        this(-1,null,icon);
    }

    /**
     * Constructor
     *
     * @param title action title
     */
    public ActionItem(int actionId,String title) {
        this(actionId,title,null);
    }

    /**
     * Leaves selected and sticky false.
     */
    public ActionItem(int actionId,String title, Drawable icon) {
        this.title= title;
        this.icon = icon;
        this.actionId = actionId;
    }

    /**
     * Sets fields directly rather than chaining, so sticky stays false.
     */
    public ActionItem(int actionId,String title, Drawable icon, boolean selected) {
        this.title= title;
        this.icon = icon;
        this.actionId = actionId;
        this.selected = selected;
    }

    /**
     * Constructor
     *
     * @param icon {@link Drawable} action icon
     */
    public ActionItem(int actionId,Drawable icon) {
        this(actionId,null,icon);
    }

    /**
     * Set action title
     *
     * @param title action title
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get action title
     *
     * @return action title
     */
    public String getTitle() {
        return this.title;
    }

    /**
     * Set action icon
     *
     * @param icon {@link Drawable} action icon
     */
    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * Get action icon
     * @return  {@link Drawable} action icon
     */
    public Drawable getIcon() {
        return this.icon;
    }

    /**
     * Set action id
     * @param actionId action  id for this action
     */
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * @return action id of the item
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * Set sticky status of the action item
     * @param sticky Sticky status of action item
     */

    public void setSticky(boolean sticky) {
        this.sticky = sticky;
    }

    /**
     * @return Get sticky status of action item
     */
    public boolean isSticky() {
        return this.sticky;
    }

    /**
     * Set selected flag;
     *
     * @param selected Flag to indicate the item is selected
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Check if item is selected
     * @return true or false
     */
    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Set thumb
     *
     * @param thumb Thumb image
     */
    public void setThumb(Bitmap thumb) {
        this.thumb = thumb;
    }

    /**
     * Get thumb image
     *
     * @return Thumb image
     */
    public Bitmap getThumb() {
        return this.thumb;
    }
}
