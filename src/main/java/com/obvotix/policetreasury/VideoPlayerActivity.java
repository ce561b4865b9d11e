/*
 * Plays one news item's video in full-screen landscape. The SimpleNews must come in the "news"
 * intent extra, because its title and video URL are used without checks. initConrol sets the title
 * and finds the views, and initData starts the player. The loading view is hidden and playback
 * begins only once the video is prepared. Errors show a toast with the player's error code.
 */
package com.obvotix.policetreasury;

import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obvotix.entity.SimpleNews;
import com.obvotix.policingcollection.R;
import com.obvotix.utils.Utility;

public class VideoPlayerActivity extends BaseActivity {
	
	SimpleNews mNews;
	VideoView videoPlayer;
	/**
	 * This field hides the one in BaseActivity and is filled in initConrol.
	 */
	LinearLayout llloading;
	@Override
	public void onBaseCreate() {
		setContentView(R.layout.activity_video_player);
		mNews = (SimpleNews)mIntent.getSerializableExtra("news");
	}

	@Override
	public void initConrol() {
		mNews = (SimpleNews)mIntent.getSerializableExtra("news");
		setStatusTitle(mNews.szTitle);
		videoPlayer = (VideoView) findViewById(R.id.videoPlayer);
		llloading = findLinearLayoutViewById(R.id.llloading);
	}

	@Override
	public void initData() {
		startPlayer();
	}
	
	private void startPlayer() {
		// 横屏并全屏显示
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// The force-not-fullscreen flag is cleared before full-screen is set, so the two flags do
		// not conflict.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		videoPlayer.setVideoURI(Uri.parse(mNews.szVideoURL));
		videoPlayer.setMediaController(new MediaController(this));
		videoPlayer.requestFocus();
		videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// The loading view stays until preparation ends, so it covers the whole buffering
				// time.
				llloading.setVisibility(View.GONE);
				videoPlayer.start();
			}
		});
		// 视频播放出错的监听器
		videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {

			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				Utility.ToastMake(mCtx, "播放失败了:..."+what);
				// Returning false lets VideoView carry on with its own error handling after the
				// toast.
				return false;
			}
		});
	}
}
