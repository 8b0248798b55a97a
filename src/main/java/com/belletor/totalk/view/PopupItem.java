package com.belletor.totalk.view;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Data structure of an item in the {@link TitlePopup}
 */
public class PopupItem {

    /** Title of the item */
    public CharSequence title = null;

    /** Icon drawable of the item */
    public Drawable icon = null;

    /**
     * Constructor
     *
     * @param context The context
     * @param title The title of the item
     * @param icon The drawable resource id of the item's icon
     */
    public PopupItem(Context context, CharSequence title, int icon) {
        this.title = title;
        // The drawable is resolved once, here. An unknown resource id throws
        // Resources.NotFoundException.
        this.icon = context.getResources().getDrawable(icon);
    }
}
