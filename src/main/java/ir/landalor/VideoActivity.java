/*
 * Full-screen activity that fetches a video ad description, plays the video with a circular
 * progress, then swaps to a clickable banner. onCreate posts JSON from PostDataBuilder through
 * Data_Controller.Read_Video. On success, read_listener parses Video_Data_Class, loads the banner
 * image in the background and moves to onPlay, which starts playback. Lifecycle callbacks go
 * through state_manager, which pauses, resumes or releases the player. Completion, closing and
 * returning from the banner link report to Landalor's videoListener, and completion and banner
 * clicks send Update_Video_Class JSON back.
 */
package ir.landalor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.google.gson.Gson;

import ir.landalor.Logger.LogLevel;

public class VideoActivity extends Activity implements noProguard {
	private Video_Data_Class video_data_class;
	private Activity activity;
	private DonutProgress donut_progress;
	private Bt_Sound bt_sound;
	private VideoView video_view = null;
	private MediaController mediaController;
	/**
	 * Playback offset in milliseconds that onPrepared seeks to; pause_video saves it and
	 * restart_video resets it to 0.
	 */
	private int position = 0;
	/**
	 * Video length in milliseconds; ProgressTask divides by it to get the percentage.
	 */
	private int duration;
	/**
	 * Cached in onPrepared, so it is null until the first video is prepared and null again after
	 * destroy_video.
	 */
	private MediaPlayer mediaPlayer;
	private RelativeLayout video_layout, banner_layout;
	private ImageView img_banner;
	private boolean is_mute = false;
	private ImageButton bt_restart_video;
	/**
	 * Last state passed to state_manager; resume_video acts only when this is onPause.
	 */
	private VideoState state = VideoState.none;
	private enum VideoState {
		none, onPlay, onPause, onResume, onDestroy
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.write(LogLevel.Assert, "video service onCreate!");

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_show_video);
		activity = this;
		find_views();
		// Views are found first because the read callback writes into img_banner.
		read_video();
	}

	private void read_video() {
		Logger.write(LogLevel.Assert, "start video service read_video!");
		String json = PostDataBuilder.buildPostJson(activity);
		new Data_Controller.Read_Video(read_listener, json, true, getApplicationContext())
				.Start();
	}

	private void find_views() {
		bt_restart_video = findViewById(R.id.bt_restart_video);
		bt_restart_video.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				restart_video();
			}
		});
		video_view = findViewById(R.id.videoview);
		img_banner = findViewById(R.id.img_banner);
		img_banner.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				on_banner_click();
			}
		});
		video_layout = findViewById(R.id.video_layout);
		// The video shows first and the banner stays hidden until on_video_completed swaps them.
		video_layout.setVisibility(View.VISIBLE);
		banner_layout = findViewById(R.id.banner_layout);
		banner_layout.setVisibility(View.GONE);
		ImageButton bt_close = findViewById(R.id.bt_close);
		bt_close.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				bt_close_click();
			}
		});
		donut_progress = findViewById(R.id.donut_progress);
		if (donut_progress != null) {
			donut_progress.setProgress(0);
			donut_progress.setMax(100);
		}
		bt_sound = findViewById(R.id.bt_sound);
		if (bt_sound != null) {
			// ContextClickListener's own onClick is empty; this override toggles between mute and
			// unmute using is_mute.
			bt_sound.setOnClickListener(new ContextClickListener(bt_sound, this) {

				@Override
				public void onClick(View v) {
					if (is_mute)
						unmute();
					else
						mute();
				}
			});
		}
	}

	private void show_video(String url, boolean doProgress) {
		mediaController = new MediaController(VideoActivity.this);
		// The controller is attached but hidden, so no playback controls appear.
		mediaController.setVisibility(View.GONE);
		video_view.setMediaController(mediaController);
		video_view.setVideoURI(Uri.parse(url));
		video_view.setOnPreparedListener(new OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// caching mediaPlayer for later

				mediaPlayer = mp;
				// Seeks to the saved position, which is 0 for a fresh or restarted video.
				video_view.seekTo(position);
				video_view.start();
				duration = video_view.getDuration();
				// A new ProgressTask starts on every prepare; the field keeps only the newest one
				// for destroy_video to cancel.
				progress_task = new ProgressTask();
				progress_task.execute();
			}
		});
		video_view.setOnErrorListener(new OnErrorListener() {
			public boolean onError(MediaPlayer player, int arg1, int arg2) {
				Logger.write(LogLevel.Assert, "video read erorrrrrrrrrrrrrrrrrrr");
				// Returning false leaves the error to VideoView's default handling.
				return false;
			}
		});
		// Only the onPlay path registers the completion listener. restart_video passes false, but
		// a listener set earlier stays on video_view.
		if (doProgress) {
			video_view.setOnCompletionListener(new OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					on_video_completed();
				}
			});
		}
	}

	private void bt_close_click() {
		// closing VideoActivity
		if (Landalor.getInstance().videoListener != null)
			Landalor.getInstance().videoListener.OnVideoCompleted();
		finish();
	}

	private void on_banner_click() {
		// The text "NO_LINK" marks a banner without a target; in that case only a debug line is
		// logged.
		if (!video_data_class.getLink_url().equals("NO_LINK")) {
			// updating image click
			Update_Video_Class uvc = new Update_Video_Class();
			uvc.setAd_code(video_data_class.getAd_code());
			uvc.setApp_code(Landalor.getInstance().GetKey());
			String json = new Gson().toJson(uvc);

			new Data_Controller.update_video_banner(update_video_banner_listener, json, true,
					getApplicationContext()).Start();
			// firing image click
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(video_data_class.getLink_url()));
			// Request code 10 ties the return from the viewer to onActivityResult, which then
			// reports completion and closes.
			startActivityForResult(intent, 10);
		} else
			Logger.write(LogLevel.Debug, "video banner NO_LINK to click!");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 10) {
			// user returned from intent
			// closing VideoActivity
			if (Landalor.getInstance().videoListener != null)
				Landalor.getInstance().videoListener.OnVideoCompleted();
			finish();
		}
	}

	private void on_video_completed() {
		if (Landalor.getInstance().videoListener != null)
			Landalor.getInstance().videoListener.OnVideoCompleted();
		Logger.write(LogLevel.Info, "Video view completed!");
		video_layout.setVisibility(View.GONE);
		banner_layout.setVisibility(View.VISIBLE);
		img_banner.setVisibility(View.VISIBLE);
		Update_Video_Class uvc = new Update_Video_Class();
		uvc.setAd_code(video_data_class.getAd_code());
		uvc.setApp_code(Landalor.getInstance().GetKey());
		String json = new Gson().toJson(uvc);
		new Data_Controller.Update_Video(update_video_listener, json, true,
				getApplicationContext()).Start();
	}

	private void restart_video() {
		donut_progress.setProgress(0);
		video_layout.setVisibility(View.VISIBLE);
		banner_layout.setVisibility(View.GONE);
		img_banner.setVisibility(View.GONE);
		position = 0;
		// With doProgress false, the completion listener is not registered again.
		show_video(video_data_class.getUrl(), false);
	}

	public void mute() {
		// cached mediaPlayer used here; there is none before the video is prepared
		if (mediaPlayer == null)
			return;
		mediaPlayer.setVolume(0, 0);
		is_mute = true;
		try {
			bt_sound.setImageResource(R.drawable.bt_unmute);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void unmute() {
		// cached mediaPlayer used here
		mediaPlayer.setVolume(1, 1);
		is_mute = false;
		try {
			bt_sound.setImageResource(R.drawable.bt_mute);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void state_manager(VideoState inputState) {
		Logger.write(LogLevel.Warn, "video state is :" + inputState);
		if (inputState == VideoState.onPause)
			pause_video();
		else if (inputState == VideoState.onResume)
			resume_video();
		else if (inputState == VideoState.onPlay) {
			show_video(video_data_class.getUrl(), true);
			// Also clears a pause flag left by an onPause that came before the data arrived.
			progress_paused = false;
		} else if (inputState == VideoState.onDestroy)
			destroy_video();
		// state is stored after the action, so resume_video still sees the previous state when it
		// checks for onPause.
		state = inputState;
	}

	private boolean progress_paused = false;

	private void pause_video() {
		try {
			if (mediaPlayer != null) {
				Logger.write(LogLevel.Assert, "video service paused!");
				progress_paused = true;
				mediaPlayer.pause();
				// The offset is saved so a later onPrepared can seek back to it.
				position = mediaPlayer.getCurrentPosition();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void resume_video() {
		// The first onResume, with state none, does nothing. Otherwise resume only lets the
		// progress loop run again and does not restart the player.
		if (state != VideoState.onPause)
			return;
		progress_paused = false;
	}

	private void destroy_video() {
		Logger.write(LogLevel.Assert, "video service destroyed!");
		try {
			if (progress_task != null) {
				// cancel(true) interrupts the background thread and makes isCancelled true, which
				// ends the progress loop.
				progress_task.cancel(true);
				progress_task = null;
			}
			if (mediaController != null)
				mediaController = null;
			if (mediaPlayer != null) {
				// Releasing frees the player's resources; the field is cleared so nothing later
				// uses the released object.
				mediaPlayer.release();
				mediaPlayer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		state_manager(VideoState.onResume);
	}

	@Override
	protected void onPause() {
		super.onPause();
		state_manager(VideoState.onPause);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		state_manager(VideoState.onDestroy);
	}

	@Override
	public void onBackPressed() {
		// back button is ignored
	}

	/*********************
	 * listeners section *
	 *********************/

	Data_Controller.Read_Video.ReadListener read_listener = new Data_Controller.Read_Video.ReadListener() {

		@Override
		public void onSuccess(String results) {
			// The data is stored first because state_manager(onPlay) and later clicks read its url
			// and codes.
			video_data_class = JsonParser.parseVideoData(results);
			// The banner image downloads in the background while the video plays.
			new BannerLoadTask(img_banner).execute(video_data_class
					.getBanner_url());
			state_manager(VideoState.onPlay);
		}

		@Override
		public void onNoData() {
			if (Landalor.getInstance().videoListener != null)
				Landalor.getInstance().videoListener.OnNoVideo();
			Logger.write(LogLevel.Assert, "Video onNoData");
		}

		@Override
		public void onError() {
			if (Landalor.getInstance().videoListener != null)
				Landalor.getInstance().videoListener.OnVideoReadFailed();
			Logger.write(LogLevel.Assert, "Video read error!");
		}
	};

	Data_Controller.update_video_banner.UpdateListener update_video_banner_listener = new Data_Controller.update_video_banner.UpdateListener() {

		@Override
		public void onSuccess() {
			Logger.write(LogLevel.Assert, "Update_Video onSuccess");
		}

		@Override
		public void onNoData() {
			Logger.write(LogLevel.Assert, "Update_Video onNoData");
		}

		@Override
		public void onError() {
			Logger.write(LogLevel.Assert, "Update_Video json onError");
		}
	};

	Data_Controller.Update_Video.UpdateListener update_video_listener = new Data_Controller.Update_Video.UpdateListener() {

		@Override
		public void onSuccess() {
			Logger.write(LogLevel.Assert, "Update_Video onSuccess");
		}

		@Override
		public void onNoData() {
			Logger.write(LogLevel.Assert, "Update_Video onNoData");
		}

		@Override
		public void onError() {
			Logger.write(LogLevel.Assert, "Update_Video onError");
		}
	};

	/******************
	 * inner classes *
	 ******************/

	private class BannerLoadTask extends AsyncTask<String, Void, Bitmap> {
		ImageView banner;

		public BannerLoadTask(ImageView img) {
			banner = img;
		}

		@Override
		protected Bitmap doInBackground(String... strings) {
			// Only the first url is used.
			String url = strings[0];
			Bitmap bmp = null;
			// try-with-resources closes the stream; on any failure bmp stays null and the banner
			// is set to no image.
			try (java.io.InputStream stream = new java.net.URL(url).openStream()) {
				bmp = BitmapFactory.decodeStream(stream);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return bmp;
		}

		protected void onPostExecute(Bitmap result) {
			banner.setImageBitmap(result);
		}
	}

	private ProgressTask progress_task;

	private class ProgressTask extends AsyncTask<Void, Integer, Void> {
		int currentPosition = 0;
		int percent = 0;

		protected Void doInBackground(Void... voids) {
			// duration is refreshed on the UI thread because VideoView is a view, and the loop
			// below can start before that post runs.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					duration = video_view.getDuration();
				}
			});
			do {
				// While paused, the loop keeps spinning without sleeping and checks the flag
				// again.
				if(!progress_paused){
					try {
						currentPosition = mediaPlayer.getCurrentPosition();
						// Integer math, e.g. 45000 ms into a 60000 ms video gives 45000 * 100 /
						// 60000 = 75. A duration of 0 throws ArithmeticException, which is caught,
						// and the loop repeats.
						percent = (currentPosition) * 100 / duration;
						publishProgress(percent);
						if (isCancelled()) {
							return null;
						}
						// The task ends once 99 is reached; integer division rounds down, so 100
						// appears only at the exact end.
						if(percent>=99){
							Logger.write(LogLevel.Assert, "async break!");
							return null;
						}
					} catch (Exception e) {
						Logger.write(LogLevel.Assert, "ASYNC ERROR!!!!!!!!");
						e.printStackTrace();
					}
				}
			} while (percent <= 100 && !isCancelled());
			return null;
		}

		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			// onProgressUpdate runs on the UI thread, so the progress view can be updated here.
			donut_progress.setProgress(values[0]);

		}

	}

}
