/*
 * Shows the detail screen for one history item whose GIF is downloaded and displayed by a
 * DownloadHistoryGifTask. The item comes from the intent extras, and the task is handed the views
 * it fills. downLoadImageSucceed sets isPrepared, which unlocks rotation and tap-to-full-screen.
 * After that, orientation changes, taps on the mask and back presses switch between a portrait
 * layout with the bottom bar and a full-screen layout. Each switch resizes the GIF view through
 * caculateSize, and the isPortrait and isClickToFullScreen fields together record which layout is
 * showing. Bottom-bar buttons close this screen with result code 101 or 102, some after starting
 * another activity.
 */
package com.dorderio.sktar.history.detail;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderio.sktar.R;
import com.dorderio.sktar.activity.BaseActivity;
import com.dorderio.sktar.application.AppApplication;
import com.dorderio.sktar.common.AppFileUtil;
import com.dorderio.sktar.entity.AroInfo;
import com.dorderio.sktar.entity.SettingInfo;
import com.dorderio.sktar.history.HistoryFragmentActivity;
import com.dorderio.sktar.history.task.DownloadHistoryGifTask;
import com.dorderio.sktar.history.ui.HistoryGifView;
import com.dorderio.sktar.news.NewsActivity;
import com.dorderio.sktar.push.PushListActivity;
import com.dorderio.sktar.setting.mobile.MobileSettingActivity;
import com.dorderio.sktar.setting.pad.PadSettingActivity;
import com.dorderio.sktar.ui.BottomBar;
import com.dorderio.sktar.util.BitmapUtil;
import com.dorderio.sktar.util.ClickUtil;
import com.dorderio.sktar.util.DeviceUtil;
import com.dorderio.sktar.util.DialogUtil;
import com.dorderio.sktar.util.DisplayUtil;
import com.dorderio.sktar.util.FileUtil;
import com.dorderio.sktar.util.NetworkUtil;
import com.dorderio.sktar.util.ShareUtil;
import com.dorderio.sktar.util.StatiaUtil;
import com.dorderio.sktar.util.TextUtil;

import java.util.Locale;

public class GifHistoryDetailActivity extends BaseActivity implements
        BottomBar.OnBottonBarClickListener {
    private ImageButton fullScreenShareIB;
    private RelativeLayout gifMask;
    private RelativeLayout backRL;
    private TextView mediaNameTV;
    private TextView contentNameTV;
    private TextView contentLinkTV;
    private RelativeLayout shareLayout;
    private RelativeLayout coverLayout;
    private TextView correlationTV;
    private HistoryGifView historyGifView;
    private AroInfo aroInfo;
    /**
     * Read from the "IS_FROMSCANINFO" extra, defaulting to false; when true, the history button
     * also opens HistoryFragmentActivity before finishing.
     */
    private boolean isFromScanInfo;
    private BottomBar bottomBar;
    private int deviceType;
    /**
     * Tracks the device orientation last reported to onConfigurationChanged, not the layout shown;
     * a portrait device can still show the full-screen layout when isClickToFullScreen is set.
     */
    private boolean isPortrait;
    /**
     * Set when the user tapped the mask to go full screen while held upright; cleared by a second
     * tap or by onBackPressed.
     */
    private boolean isClickToFullScreen;
    /**
     * Local GIF path built from the item's id and URL; caculateSize decodes it, onDestroy may
     * delete it, and onClickHistoryBtn reports whether it exists.
     */
    private String filePath;
    /**
     * Layout params taken from the GIF view once, then rewritten by caculateSize and passed back
     * through refreshSize on every resize.
     */
    private RelativeLayout.LayoutParams params;
    private DownloadHistoryGifTask downloadHistoryGifTask;
    private OrientationEventListener orientationListener;
    /**
     * Device-specific sensor angle treated as upright; sensor readings are measured relative to it
     * before being classified.
     */
    private int portraitDegree;
    private int screenWidth;
    private int screenHeight;
    /**
     * Stays false until downLoadImageSucceed runs, so rotation and mask taps do nothing while
     * loading or after a failure.
     */
    private boolean isPrepared = false;
    /**
     * Guards against opening the share sheet twice; onResume clears it, so sharing works again
     * once the user comes back.
     */
    private boolean isShare;
    private AppApplication application;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gif_history_detail);

        initParams();
        initViews();
        setViews();
        initEventListeners();
    }

    @Override
    protected void onStart() {
        super.onStart();
        application.sendSceenName(getResources().getString(
                R.string.screen_name_aro_history_detail));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bottomBar.setHistoryBtnLight();
        // Returning from the share sheet resumes this activity, so sharing is re-armed here.
        isShare = false;
        // The sensor listener only runs while resumed, because onPause disables it again.
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (orientationListener != null) {
            orientationListener.disable();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The downloaded file is kept only for the simplified Chinese database
        SettingInfo settingInfo = new SettingInfo(this);
        if (!TextUtils.equals(settingInfo.getDataBase(),
                Locale.SIMPLIFIED_CHINESE.getLanguage())) {
            if (FileUtil.isExists(filePath)) {
                FileUtil.deleteFile(filePath);
            }
        }
        // Cancelling stops a download still running after the screen is gone; the reference is
        // dropped afterwards.
        if (downloadHistoryGifTask != null) {
            downloadHistoryGifTask.cancel(true);
            downloadHistoryGifTask = null;
        }
        if (historyGifView != null) {
            historyGifView.clearPage();
            historyGifView.destroy();
        }
    }

    private void initParams() {
        isPortrait = true;
        application = (AppApplication) getApplication();
        Intent intent = getIntent();
        // The intent must carry extras holding an "aro_info" parcelable, since bundle and aroInfo
        // are dereferenced without checks.
        Bundle bundle = intent.getExtras();
        portraitDegree = DeviceUtil.getPortraitDegree(this);
        aroInfo = bundle.getParcelable("aro_info");
        isFromScanInfo = bundle.getBoolean("IS_FROMSCANINFO", false);
        filePath = AppFileUtil.getAroPath(aroInfo.aroId, aroInfo.aroURL);
        deviceType = DeviceUtil.getDeviceType(this);
    }

    private void initViews() {
        backRL = (RelativeLayout) findViewById(R.id.rl_back);
        historyGifView = (HistoryGifView) findViewById(R.id.thum_gif_view);
        gifMask = (RelativeLayout) findViewById(R.id.gif_view_mask);
        mediaNameTV = (TextView) findViewById(R.id.tv_media_name);
        contentNameTV = (TextView) findViewById(R.id.tv_content_name);
        contentLinkTV = (TextView) findViewById(R.id.tv_content_link);
        fullScreenShareIB = (ImageButton) findViewById(R.id.full_screen_share_button);
        coverLayout = (RelativeLayout) findViewById(R.id.cover_layout);
        correlationTV = (TextView) findViewById(R.id.tv_correlation);
        shareLayout = (RelativeLayout) findViewById(R.id.share_layout);
        bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
        // Must run after historyGifView is found, because params comes from that view.
        params = historyGifView.getParams();
    }

    public void setViews() {

        // Routes the bottom bar's button clicks to the onClick*Btn methods below.
        bottomBar.onBottonBarClickListener = this;
        // An ideographic space (U+3000) is appended to the media name.
        mediaNameTV.setText(aroInfo.aroName + "\u3000");
        contentNameTV.setText(aroInfo.aroName);

        // With no link the link text is left as in the layout, and the correlation label is
        // blanked.
        if (!TextUtils.isEmpty(aroInfo.linkAddress)) {
            String text = TextUtil.encode(aroInfo.linkAddress);
            contentLinkTV.setText(text);
        } else {
            correlationTV.setText("");
        }
        // Here only isPublic is checked; the portrait and landscape layout methods also require
        // isShare to be "1".
        if (TextUtils.equals(aroInfo.isPublic, "1")) {
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            shareLayout.setVisibility(View.INVISIBLE);
        }

        loadImage();
    }

    private void loadImage() {
        // Kept in a field so onDestroy and finishCurrenActivity can cancel it.
        downloadHistoryGifTask = new DownloadHistoryGifTask();
        downloadHistoryGifTask.setAroInfo(aroInfo);
        downloadHistoryGifTask.setDisplayGifMask(gifMask);
        downloadHistoryGifTask.setDisplayGifView(historyGifView);
        downloadHistoryGifTask.setCoverLayout(coverLayout);
        downloadHistoryGifTask.setActivity(this);
        downloadHistoryGifTask.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Before the GIF is ready there is no file to size against, so configuration changes are
        // ignored.
        if (isPrepared) {
            switch (newConfig.orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                isPortrait = true;
                // An upright device keeps the full-screen layout if the user tapped into it;
                // otherwise it returns to the boxed portrait size.
                if (isClickToFullScreen) {
                    showLandscapeLayout();
                    caculateSize(false);
                    historyGifView.enterFullScreen();
                } else {
                    showPortraitLayout();
                    caculateSize(true);
                    historyGifView.exitFullScreen();
                }
                break;
            // Landscape always uses the full-screen layout at full screen height.
            case Configuration.ORIENTATION_LANDSCAPE:
                isPortrait = false;
                showLandscapeLayout();
                caculateSize(false);
                historyGifView.enterFullScreen();
                break;
            default:
                break;
            }
        }
    }

    private void showLandscapeLayout() {
        bottomBar.setVisibility(View.GONE);
        shareLayout.setVisibility(View.GONE);
        // The floating share button appears in full screen only when both isShare and isPublic are
        // "1".
        if (TextUtils.equals(aroInfo.isShare, "1")
                && TextUtils.equals(aroInfo.isPublic, "1")) {
            fullScreenShareIB.setVisibility(View.VISIBLE);
        } else {
            fullScreenShareIB.setVisibility(View.GONE);
        }

    }

    private void showPortraitLayout() {
        bottomBar.setVisibility(View.VISIBLE);
        fullScreenShareIB.setVisibility(View.GONE);
        if (TextUtils.equals(aroInfo.isShare, "1")
                && TextUtils.equals(aroInfo.isPublic, "1")) {
            shareLayout.setVisibility(View.VISIBLE);
        } else {
            shareLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The parameter shadows the isPortrait field and alone picks the target size. Portrait uses a
     * fixed box (180dp when deviceType is 1, else 432dp); otherwise the full screen height is used.
     * The GIF file at filePath is decoded to get its aspect ratio, so this expects the download to
     * have written that file.
     */
    public int[] caculateSize(boolean isPortrait) {
        screenWidth = DeviceUtil.getScreenWidth(this);
        if (isPortrait) {
            if (deviceType == 1) {
                screenHeight = DisplayUtil.dip2px(this, 180);
            } else {
                screenHeight = DisplayUtil.dip2px(this, 432);
            }
        } else {
            screenHeight = DeviceUtil.getScreenHeight(this);
        }
        // The decoded frame is used only for its dimensions, scaled to fit within screenWidth by
        // screenHeight.
        Bitmap srcGif = BitmapFactory.decodeFile(filePath);
        Bitmap scaledGif = BitmapUtil.getScaledBitmapByScreen(srcGif,
                screenWidth, screenHeight);
        // The view takes the scaled bitmap's exact size and is centred in its parent.
        params.width = scaledGif.getWidth();
        params.height = scaledGif.getHeight();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        historyGifView.refreshSize(params);
        return new int[] { params.width, params.height };
    }

    public void downLoadImageSucceed() {
        isPrepared = true;
        isPortrait = true;
        // Sensor-driven rotation is allowed only once there is an image to lay out.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }

    public void downLoadImageFail() {
        isPortrait = true;
        isPrepared = false;
        // A missing connection gets its own dialog; any other failure gets the generic data error.
        if (!NetworkUtil.isConnected(this)) {
            showNoNetworkDialog();
        } else {
            showDownLoadFailDialog();
        }
        historyGifView.setVisibility(View.VISIBLE);
    }

    /**
     * Message dialog without a title; its OK listener does nothing.
     */
    private void showDownLoadFailDialog() {
        Dialog dialog = DialogUtil.createMessageDialog(this, null,
                getString(R.string.GET_ARO_DATA_ERROR),
                getString(R.string.ok), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, 0);
        dialog.show();
    }

    private void initEventListeners() {

        // Landscape readings are ignored; an upright reading re-requests FULL_SENSOR, which undoes
        // the SENSOR_PORTRAIT lock that onBackPressed sets when leaving landscape.
        orientationListener = new OrientationEventListener(this) {
            @Override
            public void onOrientationChanged(int orientation) {
                // ORIENTATION_UNKNOWN is reported when the device lies flat, so such readings are
                // skipped.
                if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
                    // The reading is taken relative to portraitDegree; with portraitDegree 0 a
                    // reading of 350 gives 350 (upright) and 90 gives 90 (landscape).
                    int degree = Math.abs(orientation - portraitDegree);
                    if (isPortrait(degree)) {
                        if (isPrepared) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                        }
                    } else if (isLandscape(degree)) {
                    }
                }
            }
        };
        backRL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrenActivity();
            }
        });

        contentLinkTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActiBook links open the ActiBook app when it is installed, otherwise the Google
                // Play store; any other link goes to openLinkAddress.
                if (StatiaUtil.isActiBook(aroInfo.linkAddress)) {
                    if (StatiaUtil.isActiBookInstalled(GifHistoryDetailActivity.this)) {
                        StatiaUtil.openActiBook(GifHistoryDetailActivity.this,
                                aroInfo.linkAddress);
                    } else {
                        StatiaUtil.openGooglePlay(GifHistoryDetailActivity.this);
                    }
                } else {
                    StatiaUtil.openLinkAddress(GifHistoryDetailActivity.this,
                            aroInfo,
                            StatiaUtil.getLinkAddress(aroInfo),
                            contentLinkTV);
                }
            }
        });

        View.OnClickListener shareClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap sets isShare, so repeated taps send one screen-name event and open
                // one share sheet until onResume.
                if (!isShare) {
                    isShare = true;
                    application.sendSceenName(getResources().getString(
                            R.string.screen_name_share));
                    String shareMessage = getShareMessage();
                    ShareUtil.shareText(GifHistoryDetailActivity.this,
                            shareMessage);
                }
            }
        };
        shareLayout.setOnClickListener(shareClickListener);
        // Same behaviour as the share layout's listener, for the button shown in full screen.
        fullScreenShareIB.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!isShare) {
                    isShare = true;
                    application.sendSceenName(getResources().getString(
                            R.string.screen_name_share));
                    String shareMessage = getShareMessage();
                    ShareUtil.shareText(GifHistoryDetailActivity.this,
                            shareMessage);
                }
            }
        });

        gifMask.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Fast repeated taps are dropped so a double tap does not toggle twice.
                if (ClickUtil.isFastDoubleClick()) {
                    return;
                }
                // Tapping toggles full screen only when prepared and held upright; in landscape
                // the layout is already full screen.
                if (isPrepared && isPortrait) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                    isClickToFullScreen = !isClickToFullScreen;
                    if (isClickToFullScreen) {
                        showLandscapeLayout();
                        // The view is reloaded before it is resized, in both directions of the
                        // toggle.
                        historyGifView.reload();
                        caculateSize(false);
                        historyGifView.enterFullScreen();
                    } else {
                        showPortraitLayout();
                        historyGifView.reload();
                        caculateSize(true);
                        historyGifView.exitFullScreen();
                    }
                }
            }
        });

    }

    /**
     * Upright bands are 0 to 54, 125 to 219 and 315 up; e.g. 130 counts as upright, while 57
     * matches neither this nor isLandscape.
     */
    private boolean isPortrait(int degree) {
        return (degree >= 0 && degree < 55) || (degree >= 125 && degree < 220)
                || degree >= 315;
    }

    /**
     * Landscape bands are 60 to 119 and 225 to 309; the gaps at 55 to 59, 120 to 124, 220 to 224
     * and 310 to 314 match neither method.
     */
    private boolean isLandscape(int degree) {
        return (degree >= 225 && degree < 310)
                || (degree >= 60 && degree < 120);
    }

    private String getShareMessage() {
        // Message is the SNS text or a lone U+3000 space, then CRLF, then the URL if present; e.g.
        // snsMessage "Hi" and aroURL "u" give "Hi\r\nu".
        String shareMessage = "";
        if (!TextUtils.isEmpty(aroInfo.snsMessage)) {
            shareMessage += aroInfo.snsMessage + "\r\n";
        } else {
            shareMessage += "\u3000" + "\r\n";
        }
        if (!TextUtils.isEmpty(aroInfo.aroURL)) {
            shareMessage += aroInfo.aroURL;
        }
        return shareMessage;
    }

    @Override
    public void onBackPressed() {
        // In landscape, back locks the screen to sensor portrait and restores the boxed layout
        // instead of leaving.
        if (!isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            isClickToFullScreen = false;
            historyGifView.exitFullScreen();
            caculateSize(true);
            showPortraitLayout();
        } else {
            // Upright but tapped into full screen: back only exits full screen; it finishes the
            // activity only from the normal portrait layout.
            if (isClickToFullScreen) {
                historyGifView.exitFullScreen();
                caculateSize(true);
                showPortraitLayout();
                isClickToFullScreen = false;
            } else {
                finishCurrenActivity();
            }
        }
    }

    private void finishCurrenActivity() {
        // A task that is already cancelled is not cancelled again before finishing.
        if (downloadHistoryGifTask != null
                && !downloadHistoryGifTask.isCancelled()) {
            downloadHistoryGifTask.cancel(true);
        }
        finish();
    }

    public void showNoNetworkDialog() {
        Dialog dialog = DialogUtil.createMessageDialog(this,
                getString(R.string.NO_NETWORK_CONNECTION_TITLE),
                getString(R.string.NO_NETWORK_CONNECTION_DESC),
                getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }, -1);
        // Returning false leaves every key, back included, to the dialog's default handling.
        dialog.setOnKeyListener(new Dialog.OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode,
                    KeyEvent event) {
                return false;
            }
        });
        dialog.show();
    }

    @Override
    public void onClickHistoryBtn() {
        Intent data = new Intent();
        // When the GIF file is gone, the caller is told so along with the item name under
        // "SNAOSHOT_NAME".
        if (!FileUtil.isExists(filePath)) {
            data.putExtra("IS_IMAGE_FILE_EXISTS", false);
            data.putExtra("SNAOSHOT_NAME", aroInfo.aroName);
        }
        // Opened from scan info there is no history list beneath this screen, so one is started.
        if (isFromScanInfo) {
            Intent intent = new Intent();
            intent.setClass(this, HistoryFragmentActivity.class);
            startActivity(intent);
        }
        // Result 102 marks a return via the history button; the other bottom-bar buttons send 101,
        // except push, which sets none.
        setResult(102, data);
        finish();
        // Passing 0 for both animations makes the bottom-bar switch happen without a transition.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClickScanBtn() {
        // Result 101 with no data; the caller decides what to show next.
        setResult(101);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClickNewsBtn() {
        Intent intent = new Intent();
        // The news screen is started first, then this one finishes with result 101.
        intent.setClass(this, NewsActivity.class);
        startActivity(intent);
        setResult(101);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClickSettingBtn() {
        Intent intent = new Intent();
        // The application's deviceType picks the settings screen: 1 opens MobileSettingActivity,
        // any other value opens PadSettingActivity.
        if (application.deviceType != 1) {
            intent.setClass(this, PadSettingActivity.class);
        } else {
            intent.setClass(this, MobileSettingActivity.class);
        }
        startActivity(intent);
        setResult(101);
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onClickPushBtn() {
        Intent intent = new Intent();
        intent.setClass(this, PushListActivity.class);
        startActivity(intent);
        // Unlike the other buttons, no result code is set before finishing.
        finish();
        overridePendingTransition(0, 0);
    }
}
