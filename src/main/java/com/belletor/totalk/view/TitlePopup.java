package com.belletor.totalk.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.belletor.totalk.R;
import com.belletor.totalk.utils.AppUtils;

import java.util.ArrayList;

/**
 * A popup window that can be used to display contextual title menus in an
 * application
 */
public class TitlePopup extends PopupWindow {

    protected final int margin = 10;
    private Context context;
    private int screenWidth;
    private int screenHeight;
    private ListView listView;
    private Rect anchorRect = new Rect();
    /**
     * Attach the listener with setOnItemSelectListener. While it is unset, taps only dismiss the
     * popup.
     */
    private OnItemSelectListener listener;

    /**
     * Set by addItem. The adapter is then rebuilt on the next show, not on every add.
     */
    private boolean adapterDirty;
    /**
     * A reused buffer for the anchor's screen coordinates.
     */
    private final int[] location = new int[2];

    /** Gravity used when showing the popup window */
    private int gravity = Gravity.NO_GRAVITY;

    /** List of the items that will be shown in the popup menu */
    private ArrayList<PopupItem> items = new ArrayList<PopupItem>();

    /**
     * Constructor
     *
     * @param context
     *            The context
     * @param itemWidth
     *            The width of the popup window
     * @param itemHeight
     *            The height of the popup window
     */
    public TitlePopup(Context context, int itemWidth, int itemHeight) {
        super();

        this.context = context;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        screenWidth = AppUtils.getScreenWidth(this.context);
        screenHeight = AppUtils.getScreenHeight(this.context);

        setWidth(itemWidth);
        setHeight(itemHeight);
        // A non-null background lets outside touches and back presses dismiss the popup.
        setBackgroundDrawable(new BitmapDrawable());

        // With a null root the layout's own size params are ignored, and setWidth and setHeight
        // decide the size.
        setContentView(LayoutInflater.from(this.context).inflate(
                R.layout.title_popup, null));

        initListView();
    }

    /**
     * Initializes the list view
     */
    private void initListView() {
        // The layout must contain a ListView with id title_list.
        listView = (ListView) getContentView().findViewById(R.id.title_list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Dismisses before notifying. The position indexes items directly, since the
                // adapter reads the same list.
                dismiss();

                if (listener != null)
                    listener.onItemSelected(items.get(position), position);
            }
        });
    }

    /**
     * Rebuilds the list adapter from the current items
     */
    private void refreshAdapter() {
        adapterDirty = false;

        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view;
                // Styling is applied only to new views. Text and icon are set on every call
                // because recycled views still show the previous item.
                if (convertView == null) {
                    view = new TextView(context);
                    view.setTextColor(context.getResources().getColor(
                            android.R.color.white));// 设置文字颜色
                    view.setTextSize(15);// 设置文字大小
                    view.setGravity(Gravity.CENTER_VERTICAL
                            | Gravity.CENTER_HORIZONTAL);// 设置文字位置居中
                    // Padding values are pixels. The text size above is in sp.
                    view.setPadding(5, 10, 5, 10);// 设置文字的padding
                    view.setSingleLine(true);// 设置单行文字
                } else {
                    view = (TextView) convertView;
                }

                PopupItem item = items.get(position);
                view.setText(item.title);
                view.setCompoundDrawablePadding(0);
                view.setCompoundDrawablesWithIntrinsicBounds(item.icon, null,
                        null, null);

                return view;
            }
        });
    }

    /**
     * Displays the contextual popup menu attached to a certain view
     *
     * @param anchor
     *            Anchor view
     */
    public void showAt(View anchor) {
        anchor.getLocationOnScreen(location);
        anchorRect.set(location[0], location[1], location[0]
                        + anchor.getWidth(), location[1]
                        + anchor.getHeight());

        if (adapterDirty)
            refreshAdapter();

        // With NO_GRAVITY the offsets are from the top-left. The popup sits below the anchor,
        // shifted left by twice its width. For example, an anchor at x=600 that is 100 wide places
        // the popup at x=400.
        showAtLocation(anchor, gravity,
                location[0] - anchor.getWidth() * 2, anchorRect.bottom);
    }

    /**
     * Adds an item to the popup menu
     *
     * @param item
     *            The item to add
     */
    public void addItem(PopupItem item) {
        // Null items are ignored and leave the adapter untouched.
        if (null != item) {
            items.add(item);
            adapterDirty = true;
        }
    }

    /**
     * Sets a listener for item select events
     *
     * @param listener
     *            The listener
     */
    public void setOnItemSelectListener(OnItemSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Interface definition for a callback to be invoked when an item of the
     * popup menu has been selected
     */
    public interface OnItemSelectListener {

        /**
         * Called when an item has been selected
         *
         * @param item
         *            The selected item
         * @param position
         *            The position of the selected item
         */
        void onItemSelected(PopupItem item, int position);
    }
}
