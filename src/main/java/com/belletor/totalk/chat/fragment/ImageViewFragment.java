/*
 * Displays one image from a remote URL or a local file. newInstance stores the path in the
 * arguments; onCreateView inflates the layout, wires the views, reads the path back and loads it.
 * Remote images arrive asynchronously through Glide while the progress bar stays visible; local
 * files are decoded at once. Tapping the image finishes the host activity.
 */
package com.belletor.totalk.chat.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.belletor.totalk.R;
import com.polites.android.GestureImageView;

public class ImageViewFragment extends Fragment {

    private ProgressBar loadingBar;
    private GestureImageView imageView;

    private String imagePath;

    /**
     * The fragment shows the image at imagePath: an http:// or https:// URL or a file path.
     */
    public static ImageViewFragment newInstance(String imagePath) {
        ImageViewFragment fragment = new ImageViewFragment();
        Bundle args = new Bundle();
        // onCreateView reads the path back under this same key.
        args.putString("image_path", imagePath);
        fragment.setArguments(args);
        return fragment;
    }

    private void initViews(View rootView) {
        loadingBar = rootView.findViewById(R.id.imageView_loading_pb);
        imageView = rootView.findViewById(R.id.imageView_item_giv);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
    }

    public void loadImage(String path) {
        if (path.startsWith("http://") || path.startsWith("https://")) {
            // Glide.with(this) ties the request to this fragment's lifecycle. A null result leaves
            // the progress bar showing.
            Glide.with(this).load(path).asBitmap().into(new SimpleTarget<Bitmap>() {
                @Override
                public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                    if(resource!=null) {
                        imageView.setImageBitmap(resource);
                        loadingBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
            // Decodes the whole file on the calling thread. If decoding fails, the bitmap is null
            // and the view is cleared, yet the progress bar is still hidden.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            imageView.setImageBitmap(bitmap);
            loadingBar.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.layout_images_view_item, container, false);
        initViews(rootView);
        imagePath = getArguments().getString("image_path");
        loadImage(imagePath);
        return rootView;
    }
}
