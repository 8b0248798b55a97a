/*
 * Shows full screen an image decoded from the "images" byte-array extra of the starting intent,
 * and closes on a tap on the image.
 */
package com.belletor.totalk.chat.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;

import com.belletor.totalk.R;

public class MyImageViewActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bitmap bitmap = null;
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.getByteArray("images") != null) {
				// Bitmap object
				byte[] byteArray = extras.getByteArray("images");
				// If the bytes cannot be decoded, bitmap stays null and the view is left without
				// an image.
				bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
			}
		}

		setContentView(R.layout.my_activity_images_view);

		ImageView fullImageView = (ImageView) findViewById(R.id.iv_full_image);
		fullImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}	
		});
		
		if (bitmap != null)
			fullImageView.setImageBitmap(bitmap);
	}
}
