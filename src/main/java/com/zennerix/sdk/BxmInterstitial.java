/*
 * Shows an interstitial ad in a dialog; this view itself is never given children. loadAd asks the
 * BxmAdService created in the constructor for an ad. Its adReady callback stores the image URL and
 * source and sets isAdReady. showAd then builds a dialog holding the Glide-loaded image, a close
 * label and an optional source label, reports the show and notifies the listener. The dialog
 * closes through the close label, a tap on the image or closeAd; only the image tap leaves
 * onAdClose uncalled.
 */
package com.zennerix.sdk;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.HashMap;
import java.util.Hashtable;

public class BxmInterstitial extends RelativeLayout implements BxmAdspot {

    private String adspotId;
    private String mediaId;
    private String mediaKey;
    private Context appContext;
    /**
     * Holds the latest dialog built by showAd; it is null until the first showAd.
     */
    private Dialog dialog ;

    private BxmInterstitialListener bl;
    private int width;
    private int height;
    /**
     * Set by adReady and read by showAd, which passes it to addAdSourceText; a null source shows
     * no label.
     */
    private String adSource;

    private boolean isVideo = false;
    /**
     * Becomes true on the first adReady; nothing here resets it, so it stays true after showAd or
     * adFailed.
     */
    private boolean isAdReady = false;
    private String imageUrl = null;

    BxmAdService bs;
    private boolean adWellShown = false;

    /**
     * 需要保存点击的x,y轴信息
     */
    private HashMap<String, Float> clickLocation = new HashMap<String, Float>();

    public BxmInterstitial(Context appContext, String adspotId, String mediaId, String mediaKey, int width, int height) {
        this(appContext, null, adspotId, mediaId, mediaKey, width, height);
    }

    public BxmInterstitial(Context appContext, AttributeSet attrSet, String adspotId, String mediaId, String mediaKey, int width, int height) {
        super(appContext, attrSet);
        this.adspotId = adspotId;
        this.mediaId = mediaId;
        this.mediaKey = mediaKey;
        this.appContext = appContext;
        this.width = width;
        this.height = height;
        bs = new BxmAdService(this.appContext, this);
        // Unlike the banner, construction does not start a load; the caller starts one with
        // loadAd.
        bs.setNotDownloadImage();
    }

    public void setListener(BxmInterstitialListener l){
        bl = l;
    }

    /**
     * The result arrives later through adReady or adFailed, so showAd belongs after onAdReady or
     * after isAdReady returns true.
     */
    public void loadAd(){
        bs.loadAd();
    }

    public boolean isAdReady() {
        return isAdReady;
    }

    /**
     * Precondition: adReady must already have stored imageUrl. Each call builds a new dialog, in
     * place of any earlier one, and reports one more show.
     */
    public void showAd(){
        ImageView iv = new ImageView(appContext);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        Glide.with(appContext).load(imageUrl).into(iv);
        iv.setClickable(true);
        // On release the dialog is dismissed before the click is reported, and onAdClose is not
        // called on this path.
        iv.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN){
                    clickLocation.put("downX", event.getX());
                    clickLocation.put("downY", event.getY());
                }
                if(event.getAction() == MotionEvent.ACTION_UP){
                    clickLocation.put("upX", event.getX());
                    clickLocation.put("upY", event.getY());
                    dialog.dismiss();
                    bs.adDidClick(v, clickLocation);
                    if (bl != null)
                        bl.onAdClick();
                }
                // Returning false leaves the event to the ImageView's own handling, which
                // setClickable enabled above.
                return false;
            }
        });

        RelativeLayout rl = new RelativeLayout(appContext);
        RelativeLayout.LayoutParams rlLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        rl.setLayoutParams(rlLayoutParams);

        // The same pixel sizes go to the image and, after show, to the dialog window, so the image
        // fills the window.
        int pxWidth = DisplayUtil.dip2px(appContext, width);
        int pxHeight = DisplayUtil.dip2px(appContext, height);


        RelativeLayout.LayoutParams iLayoutParams = new RelativeLayout.LayoutParams(pxWidth, pxHeight);
        // The image is centred in the wrapper. The close label sits top-right and the source label
        // bottom-right; they are added later, so they draw on top of the image.
        iLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rl.addView(iv, iLayoutParams);
        addCloseText(rl);
        addAdSourceText(rl, adSource);

        // A dialog still open from an earlier call is dismissed, so none is left that closeAd
        // can't reach.
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new Dialog(appContext);
        // requestWindowFeature must come before setContentView, or Android throws; here it removes
        // the title bar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        /*
         * 设置透明背景失败时忽略异常
         */
        try {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        } catch (Exception e) {

        }

        dialog.setContentView(rl);
        dialog.show();
        // The window is sized after show() to the image's pixel size.
        dialog.getWindow().setLayout(pxWidth, pxHeight);
        // The show is reported only once the dialog is visible, and onAdShow follows the report.
        bs.reportAdShow();
        if(bl != null){
            bl.onAdShow();
        }
    }

    /**
     * Needs an earlier showAd, because it dismisses the stored dialog; the close label calls this
     * method.
     */
    public void closeAd(){
        dialog.dismiss();
        if(bl != null){
            bl.onAdClose();
        }
    }

    @Override
    public void adReady(Hashtable<Integer, String> texts, Hashtable<Integer,Bitmap> images, String html, Hashtable<String, String> urlsTable, String adSource) {
        this.adSource = adSource;
        // Only the "image" entry of urlsTable is kept; the texts, images and html arguments are
        // ignored.
        imageUrl = urlsTable.get("image");
        isAdReady = true;
        if(bl != null){
            bl.onAdReady();
        }
    }

    /**
     * Adds a top-right label that closes the ad through closeAd. The method is public and appends
     * to whatever layout it is given.
     */
    public void addCloseText(RelativeLayout rl) {

        TextView closeText = new TextView(appContext);

        closeText.setText("关闭");
        GradientDrawable gd = new GradientDrawable();
        gd.setColor(Color.GRAY);
        gd.setCornerRadius(10);
        gd.setAlpha(100);
        closeText.setTextColor(Color.WHITE);
        closeText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        // setBackground exists from API 16; older versions need setBackgroundDrawable.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            closeText.setBackground(gd);
        } else {
            closeText.setBackgroundDrawable(gd);
        }

        RelativeLayout.LayoutParams rLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        rLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // A 5 px margin on every side keeps the label off the dialog's edge.
        rLayoutParams.setMargins(5, 5, 5, 5);
        rl.addView(closeText, rLayoutParams);
        closeText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                closeAd();
            }

        });
    }

    /**
     * A null adSource adds nothing to the layout.
     */
    public void addAdSourceText(RelativeLayout rl, String adSource) {
        if(adSource != null) {
            TextView adSourceText = new TextView(appContext);
            adSourceText.setText(adSource);
            adSourceText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            GradientDrawable gd = new GradientDrawable();
            gd.setColor(Color.GRAY);
            gd.setCornerRadius(10);
            gd.setAlpha(100);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                adSourceText.setBackground(gd);
            } else {
                adSourceText.setBackgroundDrawable(gd);
            }
            adSourceText.setTextColor(Color.WHITE);
            RelativeLayout.LayoutParams adSourceLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adSourceLayoutParams.setMargins(0, 0, 5, 5);
            adSourceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            adSourceLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);


            rl.addView(adSourceText, adSourceLayoutParams);
        }
    }

    @Override
    public void adFailed(String result) {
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

    /**
     * A close reported by the service only notifies the listener; it does not dismiss a dialog
     * that showAd left open.
     */
    @Override
    public void adClose(String result) {
        if (bl != null)
            bl.onAdClose();
    }

    @Override
    public void setIsVideo() {
        // The flag is only stored here and returned by getIsVideo.
        isVideo = true;
    }

    @Override
    public boolean getIsVideo() {
        return isVideo;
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

    @Override
    public int getAdspotWidth() {
        // This view is never laid out; the ad shows at the configured size, in pixels.
        return DisplayUtil.dip2px(appContext, width);
    }

    @Override
    public int getAdspotHeight() {
        // Converted the same way as the width.
        return DisplayUtil.dip2px(appContext, height);
    }
}
