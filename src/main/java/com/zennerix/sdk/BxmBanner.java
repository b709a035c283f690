/*
 * Shows a banner ad as a RelativeLayout that starts loading its own ad as soon as it is
 * constructed. The BxmAdService created in the constructor calls back into the BxmAdspot methods
 * below. On adReady the banner replaces its children with a Glide-loaded image and an optional
 * source label, and installs a touch listener that reports clicks. It then reports one show and,
 * when BxmSdkConfig.isRefresh is set, schedules the next load. Listener callbacks reach only a
 * listener that setListener has stored by the time each callback runs.
 */
package com.zennerix.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Hashtable;

public class BxmBanner extends RelativeLayout implements BxmAdspot {
	private Bitmap bitmap = null;
	private String adspotId;
	private String mediaId;
	private String mediaKey;
	private Context appContext;
	private int width;
	private int height;
	private BxmBannerListener bl;
	BxmAdService bs;
	public boolean isAdReady = false;

	/**
	 * 需要保存点击的x,y轴信息
	 */
	private HashMap<String, Float> clickLocation = new HashMap<String, Float>();

	/**
	 *
	 * @param context 上下文
	 * @param adspotId 广告位id
	 * @param width 宽
	 * @param height 高
	 */
	public BxmBanner(Context context, String adspotId, String mediaId, String mediaKey, int width, int height) {
		// A width and height of 0 mean fill the parent; see the constructor's branch on width.
		this(context, null, adspotId, mediaId, mediaKey, width, height);
	}

	public BxmBanner(Context context, String adspotId, String mediaId, String mediaKey) {
		this(context, null, adspotId, mediaId, mediaKey, 0, 0);
	}

	public BxmBanner(Context context, AttributeSet attrSet, String adspotId,  String mediaId, String mediaKey, int width, int height) {
		super(context, attrSet);

		this.adspotId = adspotId;
		this.mediaId = mediaId;
		this.mediaKey = mediaKey;
		appContext = context;
		this.width = width;
		this.height = height;
		// The service gets this banner as its BxmAdspot, so its results come back through adReady,
		// adFailed and the report methods below.
		bs = new BxmAdService(appContext, this);
		bs.setNotDownloadImage();
		// Only width is tested. Width 0 gives MATCH_PARENT in both directions even if height is
		// nonzero, while width 300 with height 0 gives a 300 px by 0 px layout.
		if(width != 0) {
			this.setLayoutParams(new LayoutParams(width, height));
		} else {
			this.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		}

		// Loading starts inside the constructor, before any caller has had a chance to call
		// setListener.
		reloadAd();

	}

	@Override
	public void adReady(Hashtable<Integer, String> texts,Hashtable<Integer, Bitmap> images, String html, Hashtable<String, String> urlsTable, String adSource) {
		isAdReady = true;
		/*
		 * 先清空已有的视图
		 */
		this.removeAllViews();
		// Children from an earlier ad are removed above, so each refresh shows only the newest
		// image and label.
		LayoutParams plp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		if(width != 0) {
			plp = new LayoutParams(width, height);
		}
		// Layout params are reapplied here with horizontal centring. The constructor's params had
		// no centring rule. Only a RelativeLayout parent can take them; any other parent keeps its
		// own, made from the constructor's when the banner was added.
		plp.addRule(CENTER_HORIZONTAL);
		if (getParent() == null || getParent() instanceof RelativeLayout) {
			this.setLayoutParams(plp);
		}
			ImageView iv = new ImageView(appContext);
			// The image is fetched by URL through Glide; the banner does not use the texts, images
			// or html arguments.
			String imageUrl = urlsTable.get("image");

			Glide.with(appContext).load(imageUrl).into(iv);
			iv.setAdjustViewBounds(true);
			// FIT_XY stretches the image to the view's bounds, ignoring its aspect ratio.
			iv.setScaleType(ImageView.ScaleType.FIT_XY);

			if(width == 0) {
				this.addView(iv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			} else {
				this.addView(iv, width, height);
			}
			if(adSource != null) {
				TextView tv = new TextView(appContext);
				tv.setText(adSource);
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
				lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				// Margins are raw pixels: 5 px from the right and bottom edges.
				lp.setMargins(0, 0, 5, 5);
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(Color.GRAY);
				gd.setCornerRadius(10);
				// An alpha of 100 out of 255 makes the grey badge about 39% opaque.
				gd.setAlpha(100);
				tv.setTextColor(Color.WHITE);
				// setBackground exists from API 16; older versions need the deprecated
				// setBackgroundDrawable.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					tv.setBackground(gd);
				} else {
					tv.setBackgroundDrawable(gd);
				}

				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
				this.addView(tv, lp);
			}
			this.setClickable(true);
			// One listener serves every gesture, so clickLocation is overwritten on each press and
			// release. The map passed at ACTION_UP holds that gesture's down and up points when
			// both events reached this view.
			this.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN){
						clickLocation.put("downX", event.getX());
						clickLocation.put("downY", event.getY());
					}
					if(event.getAction() == MotionEvent.ACTION_UP){
						clickLocation.put("upX", event.getX());
						clickLocation.put("upY", event.getY());
						bs.adDidClick(v, clickLocation);
						if (bl != null) {
							bl.onAdClick();
						}
					}
					// Returning false leaves the event unconsumed, so the view's own click
					// handling still runs.
					return false;
				}
			});

		if(bl != null) {
			bl.onAdReady();
		}
		// The order is onAdReady, then the show report, then onAdShow, and it repeats on every
		// adReady, refreshes included.
		bs.reportAdShow();
		if(bl != null) {
			bl.onAdShow();
		}
		// 广告刷新：每次展示后refreshInterval秒再加载一条
		if (BxmSdkConfig.isRefresh) {
			// A new delayed reload is posted after every successful adReady. With refreshInterval
			// 30 the banner reloads 30 000 ms after each show, the product taken as a long. A
			// failed load posts no reload, which ends the cycle.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					reloadAd();
				}
			}, BxmSdkConfig.refreshInterval * 1000L);
		}

	}

	@Override
	public void adFailed(String result) {
		isAdReady = false;
		if (bl != null)
			bl.onAdFailed();
	}

	@Override
	public void adClick(String result) {
		if (bl != null)
			bl.onAdClick();
	}

	@Override
	public void adReportOk(int type) {
		if (bl != null)
			bl.onAdReportOk(type);
	}

	@Override
	public void adReportFailed(int type) {
		if (bl != null)
			bl.onAdReportFailed(type);
	}

	@Override
	public void adClose(String s) {

	}

	@Override
	public void setIsVideo() {

	}

	@Override
	public boolean getIsVideo() {
		return false;
	}

	@Override
	public String getAdspotId() {
		return adspotId;
	}

	@Override
	public String getMediaId() {
		return mediaId;
	}
	@Override
	public String getMediaKey() {
		return mediaKey;
	}

	public void setListener(BxmBannerListener bl) {
		this.bl = bl;
	}

	public void reloadAd() {
		bs.loadAd();
	}

	@Override
	public int getAdspotWidth() {
		// getWidth is the laid-out size, which is 0 before the first layout pass; it is not the
		// width given to the constructor.
		return getWidth();
	}

	@Override
	public int getAdspotHeight() {
		return getHeight();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
	}
}
