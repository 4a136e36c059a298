/*
 * Full-screen image viewer with a share action. onCreate registers the activity with the
 * application, then uses Glide to load either a local path from the "file" extra or the "url"
 * extra into a zoomable PhotoView. Only the remote case shows a progress bar and a placeholder,
 * and the share button is made visible only when that remote image is ready. Sharing writes the
 * bitmap currently shown to a fixed PNG in the storage sync dir, exposes it through the app's
 * FileProvider and opens a chooser.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ImageViewActivity extends Activity
{
	private AppdialogApplication application;

	/**
	 * Returns null when the view does not hold a BitmapDrawable or when writing fails. Every call
	 * writes to the same file name, so only the most recently shared image is kept.
	 */
	public File saveImageToFile(ImageView iv)
	{
		if(iv.getDrawable() instanceof BitmapDrawable) {

			Bitmap bitmap=((BitmapDrawable)iv.getDrawable()).getBitmap();

			try
			{
				File imageFile = new File(application.getStorage().getSyncDir(), "appdialog - SharedImage.png");
				FileOutputStream stream = new FileOutputStream(imageFile);

				// PNG is lossless, so the quality argument of 90 does not change the output.
				bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);

				stream.close();

				return imageFile;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image_view);
		application = (AppdialogApplication) this.getApplication();
		application.addActivity(this);

		final PhotoView imageView = (PhotoView) findViewById(R.id.imageView);
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.imageProgressBar);
		String file = getIntent().getStringExtra("file");
		String url = getIntent().getStringExtra("url");

		ImageButton exitButton = (ImageButton) findViewById(R.id.action_exit);
		final ImageButton shareButton = (ImageButton) findViewById(R.id.action_share);

		exitButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{ finish(); }
		});

		shareButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{ onShareItem(v); }
		});

		// When both extras are present, "file" wins and "url" is ignored.
		if (file != null)
		{
			progressBar.setVisibility(View.GONE);
			RequestOptions options = new RequestOptions().fitCenter();
			RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(file);
			requestBuilder.apply(options);
			requestBuilder.into(imageView);
		}
		else
		{
			progressBar.setVisibility(View.VISIBLE);
			RequestOptions options = new RequestOptions().fitCenter().placeholder(R.mipmap.ic_launcher_square);
			RequestBuilder<Drawable> requestBuilder = Glide.with(this).load(url);
			requestBuilder.apply(options);
			// Both callbacks return false, so Glide still puts the loaded image or the error
			// drawable into the view itself.
			requestBuilder.listener(new RequestListener<Drawable>()
			{
				@Override
				public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource)
				{
					progressBar.setVisibility(View.GONE);
					return false;
				}

				@Override
				public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource)
				{
					progressBar.setVisibility(View.GONE);
					shareButton.setVisibility(View.VISIBLE);
					return false;
				}
			});
			requestBuilder.into(imageView);
		}
	}

	public void onShareItem(View v)
	{
		ImageView imageView = findViewById(R.id.imageView);
		File imagePath = saveImageToFile(imageView);

		// A null path means no bitmap was written, and the user gets a toast instead of a chooser.
		if (imagePath != null)
		{
			Intent sharingIntent = new Intent();
			sharingIntent.setAction(Intent.ACTION_SEND);
			sharingIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			sharingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

			// The authority is the package name plus ".fileprovider". It must match the provider
			// declared for the app, or getUriForFile throws IllegalArgumentException.
			Uri uri = FileProvider.getUriForFile(application, application.getPackageName() + ".fileprovider", imagePath);
			sharingIntent.setDataAndType(uri, "image/*");
			sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);

			// Besides the flags set on the intent, read and write access to the content URI is
			// granted to every app that can handle this send intent.
			List<ResolveInfo> resInfoList = this.getPackageManager().queryIntentActivities(sharingIntent, PackageManager.MATCH_DEFAULT_ONLY);
			for (ResolveInfo resolveInfo : resInfoList) {
				String packageName = resolveInfo.activityInfo.packageName;
				this.grantUriPermission(packageName, uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			startActivity(Intent.createChooser(sharingIntent, null));
		}
		else
			Toast.makeText(getApplicationContext(), R.string.no_app_for_file, Toast.LENGTH_SHORT).show();
	}
}
