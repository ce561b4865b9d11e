/*
 * Selects the second page of the warning ViewPager, waits for its news list to hold five rows and
 * taps the second row. The VideoPlayerActivity it starts must show the title, request landscape,
 * set the fullscreen flag and point its VideoView at the video file on the stub server. Nothing
 * actually plays, so the prepared and error listeners are fired by hand through the Robolectric
 * shadow.
 */
package com.obvotix.policetreasury;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.obvotix.AppTestBase;
import com.obvotix.adapter.TabPageIndicatorAdapter;
import com.obvotix.policingcollection.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

/** A 警世60 item plays its video full screen in landscape. */
public class VideoPlayerActivityTest extends AppTestBase {

	@Test
	public void videoItemPlaysFullScreenLandscape() {
		MainActivity main = startMain();
		((ViewPager) main.findViewById(R.id.vp_warning)).setCurrentItem(1);
		idle();
		// Index 1 of page_news matches the pager page selected above; its list is the one that was
		// just shown.
		ListView lv = ((PullToRefreshListView) TabPageIndicatorAdapter.page_news.get(1).view
				.findViewById(R.id.pulllvnews)).getRefreshableView();
		waitFor(() -> lv.getAdapter().getCount() == 5);
		// Taps row 1 with its own view, position and id, as a real tap would pass them.
		lv.performItemClick(lv.getAdapter().getView(1, null, lv), 1, lv.getAdapter().getItemId(1));
		VideoPlayerActivity player = startNext(main, VideoPlayerActivity.class);

		assertEquals("警示片：超速的后果", ((TextView) player.findViewById(R.id.txv_common_title)).getText().toString());
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, player.getRequestedOrientation());
		assertTrue((player.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.videoPlayer));
		assertEquals(server.baseUrl() + "/files/video702.mp4", video.getVideoURIString());

		View loading = player.findViewById(R.id.llloading);
		assertEquals(View.VISIBLE, loading.getVisibility());
		// The prepared callback must hide the loading bar and start playback, which the shadow
		// reports as the START state.
		video.getOnPreparedListener().onPrepared(null);
		assertEquals(View.GONE, loading.getVisibility());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

		video.getOnErrorListener().onError(null, 1, 0);
		// The toast ends with the error code passed as the second argument, here 1.
		assertEquals("播放失败了:...1", ShadowToast.getTextOfLatestToast());
	}
}
