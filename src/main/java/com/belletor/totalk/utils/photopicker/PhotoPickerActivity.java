/*
 * Runs the whole picker in one Activity. onCreate reads the limit, wires the back and Done
 * buttons, fills the image list once with loadImages, then attaches the adapter. The path list and
 * the selection list are shared: the adapter draws thumbnails from the first and checkmarks from
 * the second. Each tap goes through toggle, which edits the selection, redraws the grid and
 * refreshes the Done label.
 */
package com.belletor.totalk.utils.photopicker;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belletor.totalk.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Album picker: a grid of the device's images, newest first. A tap selects or unselects an image,
 * up to the int extra "max_num" (9 when missing). Done returns RESULT_OK with the absolute paths,
 * in the order they were picked, in the String-list extra "picker_result"; back returns
 * RESULT_CANCELED. Only images are offered, never a camera entry.
 */
public class PhotoPickerActivity extends Activity {

    public static final String EXTRA_MAX_NUM = "max_num";
    public static final String EXTRA_RESULT = "picker_result";

    /**
     * Caps the size of the selection; a value of 0 or below makes every selection attempt fail
     * with the toast.
     */
    private int maxNum;
    private final ArrayList<String> images = new ArrayList<String>();
    /**
     * Picking order is kept because paths are appended on selection and removed wherever they
     * stand.
     */
    private final ArrayList<String> selected = new ArrayList<String>();
    private TextView doneButton;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_picker);
        maxNum = getIntent().getIntExtra(EXTRA_MAX_NUM, 9);

        findViewById(R.id.picker_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        doneButton = (TextView) findViewById(R.id.picker_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = new Intent();
                // The selection list itself is put into the result Intent, in picking order.
                data.putStringArrayListExtra(EXTRA_RESULT, selected);
                setResult(RESULT_OK, data);
                finish();
            }
        });

        // Must fill the list before the adapter is attached, because getCount reads it directly.
        loadImages();
        GridView grid = (GridView) findViewById(R.id.picker_grid);
        grid.setEmptyView(findViewById(R.id.picker_empty));
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                toggle(images.get(position));
            }
        });
        // Runs last so the label shows 0 of the limit, with Done disabled, before any tap.
        updateDoneButton();
    }

    private void loadImages() {
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // With no cursor the list stays empty and the grid shows the empty view.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows with no path, or whose file no longer exists, are skipped so that no broken
                // thumbnails appear.
                if (path != null && new File(path).isFile()) {
                    images.add(path);
                }
            }
        } finally {
            cursor.close();
        }
    }

    private void toggle(String path) {
        // Paths are compared by equals. Tapping a selected image removes it even when the limit
        // has been reached.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxNum) {
            // At the limit a new image is refused with a toast, and nothing is redrawn.
            Toast.makeText(this, getString(R.string.picker_max_reached, maxNum), Toast.LENGTH_SHORT).show();
            return;
        } else {
            selected.add(path);
        }
        // The whole grid is redrawn so the tapped cell's checkbox follows the selection.
        adapter.notifyDataSetChanged();
        updateDoneButton();
    }

    private void updateDoneButton() {
        doneButton.setText(getString(R.string.picker_done, selected.size(), maxNum));
        // Done works only with at least one image, so a RESULT_OK result never carries an empty
        // list.
        doneButton.setEnabled(selected.size() > 0);
    }

    private class ImageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // New cells are inflated only when no recycled cell is passed in.
                convertView = LayoutInflater.from(PhotoPickerActivity.this)
                        .inflate(R.layout.item_photo_picker, parent, false);
            }
            String path = images.get(position);
            ImageView image = (ImageView) convertView.findViewById(R.id.picker_image);
            CheckBox check = (CheckBox) convertView.findViewById(R.id.picker_check);
            // Loading into a recycled ImageView replaces Glide's earlier request for that view, so
            // an old thumbnail does not land in the wrong cell.
            Glide.with(PhotoPickerActivity.this).load(new File(path)).centerCrop().into(image);
            check.setChecked(selected.contains(path));
            return convertView;
        }
    }
}
