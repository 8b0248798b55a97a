package com.belletor.totalk.chat.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.bumptech.glide.g.b.c;
import com.bumptech.glide.g_2;
import com.belletor.totalk.R;
import com.polites.android.GestureImageView;

public class ImageViewFragment extends Fragment {

    private ProgressBar loadingBar;
    private GestureImageView imageView;

    private String imagePath;

    private void initViews(View rootView) {
        loadingBar = rootView.findViewById(R.id.imageView_loading_pb);
        imageView = rootView.findViewById(R.id.imageView_item_giv);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
    }

    public void loadImage(String path) {
        if (path.startsWith("http://")) {
            g_2.a(this).a(path).d().a(new c<Bitmap>() {
                @Override
                public void a(Bitmap resource, com.bumptech.glide.g.a.c<? super Bitmap> glideAnimation) {
                    if(resource!=null) {
                        imageView.setImageBitmap(resource);
                        loadingBar.setVisibility(View.GONE);
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
            });
        } else {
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
        loadImage(imagePath);
        return rootView;
    }
}
