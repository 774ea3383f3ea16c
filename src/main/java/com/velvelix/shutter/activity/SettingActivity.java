/*
 * Shows the camera settings screen as three swipeable pages (camera, video, other), with a sliding
 * cursor under three tabs. Values are read from the camera manager held by the running camera
 * activity. Each value row keeps the raw value in its view tag and shows a localized label,
 * falling back to the raw string. Tapping a row opens an option menu built from the supported
 * values, with the current one marked. Picking an item updates the row and sends the value back to
 * the camera manager; photo size and switch mode are also saved through SettingStore.
 */
package com.velvelix.shutter.activity;

import android.content.Intent;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvelix.shutter.R;
import com.velvelix.shutter.application.CustomApplication;
import com.velvelix.shutter.camera.CameraManager;
import com.velvelix.shutter.custom.OptionMenu;
import com.velvelix.shutter.custom.WrapHeightViewPager;
import com.velvelix.shutter.logging.ErrorLogger;
import com.velvelix.shutter.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

public class SettingActivity extends BaseActivity {

    // Tabs
    private View settingsCameraTab;
    private View settingsVideoTab;
    private View settingsOtherTab;

    // Pages
    private WrapHeightViewPager viewPager;
    private List<View> pageViews;
    private ImageView cursorView;
    /**
     * Pixel width of the slider drawable, set in initTabs. updateCursor divides with it, so
     * initTabs must run before the pager's measure callback can fire.
     */
    private int cursorWidth;
    /**
     * Left inset that centres the cursor inside the first tab's third of the width; it is applied
     * through the cursor's image matrix, not its layout.
     */
    private int cursorOffset = 0;
    /**
     * Horizontal distance between the cursor positions of neighbouring tabs. It equals one third
     * of the width, apart from integer rounding.
     */
    private int pageStep = 0;
    /**
     * Index of the page the cursor currently sits under; onPageSelected uses it as the start of
     * the next slide animation.
     */
    private int currentPage = 0;


    // General info in Camera Settings
    private TextView photoSizeInfo;
    private TextView focusModeInfo;
    private TextView exposureInfo;
    private TextView sceneModeInfo;

    // General info in Video Settings
    private TextView videoSizeInfo;

    // General info in Other Settings
    private TextView whiteBalanceInfo;
    private TextView colorEffectInfo;
    private TextView switchSettingInfo;

    private CameraManager cameraSettings;


    /**
     * Holds only the most recently opened menu; each show method replaces it with a fresh
     * instance.
     */
    private OptionMenu optionPopup;

    /**
     * One click handler is shared by the three tabs and every value row. The view id picks either
     * the pager page (0 camera, 1 video, 2 other) or the menu to open, anchored at the clicked
     * view. Ids not listed fall through and do nothing.
     */
    private View.OnClickListener tabClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            assert view != null && view.getTag() != null;
            switch (view.getId()) {
                case R.id.settings_camera:
                    viewPager.setCurrentItem(0);
                    break;
                case R.id.settings_video:
                    viewPager.setCurrentItem(1);
                    break;
                case R.id.settings_other:
                    viewPager.setCurrentItem(2);
                    break;
                case R.id.photo_size_info:
                    showPhotoSizeMenu(view);
                    break;
                case R.id.focus_mode_info:
                    showFocusModeMenu(view);
                    break;
                case R.id.exposure_info:
                    showExposureMenu(view);
                    break;
                case R.id.scene_mode_info:
                    showSceneModeMenu(view);
                    break;
                case R.id.white_balance_info:
                    showWhiteBalanceMenu(view);
                    break;
                case R.id.color_effect_info:
                    showColorEffectMenu(view);
                    break;
                case R.id.switch_setting_info:
                    showSwitchModeMenu(view);
                    break;
                case R.id.video_size_info:
                    showVideoSizeMenu(view);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The layout must be inflated before any findViewById call below.
        super.setupContent(savedInstanceState, R.layout.activity_setting);

        // Every page reads from the live camera activity's manager. If that activity is gone or
        // the call throws, the error is logged and the screen closes before any view is bound.
        try {
            cameraSettings = CameraActivity.instance.getCameraManager();
        } catch (Exception e) {
            ErrorLogger.logException(e);
            finish();
            return;
        }
        // A null manager also closes the screen, since the page builders dereference it without
        // checks.
        if (cameraSettings == null) {
            finish();
            return;
        }
        // initTabs must come first. It sets cursorWidth, which the pager's measure listener passes
        // through updateCursor.
        initTabs();
        initViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ErrorLogger.logText("SettingActivity", " Activity onDestroy >>>>>>>>");
    }

    private void initTabs() {
        settingsCameraTab = findViewById(R.id.settings_camera);
        settingsVideoTab = findViewById(R.id.settings_video);
        settingsOtherTab = findViewById(R.id.settings_other);
        settingsCameraTab.setOnClickListener(tabClickListener);
        settingsVideoTab.setOnClickListener(tabClickListener);
        settingsOtherTab.setOnClickListener(tabClickListener);

        cursorView = (ImageView) findViewById(R.id.cursor);
        // Index 0 of the returned size array is taken as the slider's width in pixels.
        cursorWidth = BitmapUtils.getResourceSize(context.getResources(), R.drawable.bg_slider)[0];

        DisplayMetrics dpMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dpMetrics);
        // Gives an initial placement from the full display width; the pager's measured width
        // replaces it later.
        updateCursor(dpMetrics.widthPixels);
    }

    private void updateCursor(int availableScreenWidth){
        // Centres the cursor within one third of the width. Example: a width of 1080 and a cursor
        // of 120 give offset (360 - 120) / 2 = 120 and step 2 * 120 + 120 = 360, so the cursor
        // moves exactly one tab per page.
        cursorOffset = ((availableScreenWidth / 3) - cursorWidth) / 2;
        pageStep = 2 * cursorOffset + cursorWidth;

        Matrix matrix = new Matrix();
        // The inset is set through the matrix, so the TranslateAnimation offsets in onPageSelected
        // are added on top of it.
        matrix.postTranslate(cursorOffset, 0);
        cursorView.setImageMatrix(matrix);
    }

    private void initViewPager() {
        viewPager = (WrapHeightViewPager) findViewById(R.id.viewpager);
        // The add order below fixes the page indices that the tab handler relies on: 0 camera, 1
        // video, 2 other.
        pageViews = new ArrayList<View>();
        LayoutInflater inflater = getLayoutInflater();

        addCameraPage(inflater);
        addVideoPage(inflater);
        addOtherPage(inflater);

        // A limit equal to the page count keeps all three prebuilt pages attached. Their views,
        // and the fields bound to them, stay alive while swiping.
        viewPager.setOffscreenPageLimit(pageViews.size());
        SettingPagerAdapter pagerAdapter = new SettingPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Slides the cursor on every page selection, whether it comes from a swipe or from a tab
        // click.
        viewPager.setOnPageChangeListener(new PageChangeListener());

        // Recomputes cursor offset and step from the pager's measured width, which can differ from
        // the display width read in initTabs.
        viewPager.setOnMeasureListener(new WrapHeightViewPager.OnMeasureListener() {
            @Override
            public void onMeasured(int availableScreenWidth, int availableScreenHeight) {
                //ignore availableScreenHeight now
                updateCursor(availableScreenWidth);
                ErrorLogger.logText("SettingActivity"," widthMeasureSpec : " + availableScreenWidth);
            }
        });
    }




    private void addCameraPage(LayoutInflater inflater) {
        // A row gets the click listener only when the manager returns a value. Its menu therefore
        // never opens with an empty tag, and an unbound row just keeps its layout text.
        View page = inflater.inflate(R.layout.setting_camera, null);
        pageViews.add(page);

        photoSizeInfo = (TextView) page.findViewById(R.id.photo_size_info);
        focusModeInfo = (TextView) page.findViewById(R.id.focus_mode_info);
        exposureInfo = (TextView) page.findViewById(R.id.exposure_info);
        sceneModeInfo = (TextView) page.findViewById(R.id.scene_mode_info);

        // The log line and the row binding are skipped entirely when the camera reports no picture
        // size.
        Camera.Size photoSize = cameraSettings.getPictureSize();
        if ( photoSize != null) {
            ErrorLogger.logEvent("cameraCallback.getPictureSize() size = " + photoSize.width + "x" + photoSize.height);
            setPhotoSizeText(photoSize);
            photoSizeInfo.setOnClickListener(tabClickListener);
        }

        String focusMode = cameraSettings.getFocusMode();
        if (!TextUtils.isEmpty(focusMode)) {
            setFocusModeText(focusMode);
            focusModeInfo.setOnClickListener(tabClickListener);
        }

        // An int has no missing case, so the exposure row is always bound. This also guarantees
        // the Integer tag that showExposureMenu unboxes.
        int exposure = cameraSettings.getExposureCompensation();
        setExposureText(exposure);
        exposureInfo.setOnClickListener(tabClickListener);

        String sceneMode = cameraSettings.getSceneMode();
        if (!TextUtils.isEmpty(sceneMode)) {
            setSceneModeText(sceneMode);
            sceneModeInfo.setOnClickListener(tabClickListener);
        }
        bindLinkButton(page);
    }

    private void addVideoPage(LayoutInflater inflater) {
        View page = inflater.inflate(R.layout.setting_video, null);
        pageViews.add(page);

        videoSizeInfo = (TextView) page.findViewById(R.id.video_size_info);

        // Without a video size, the row shows a placeholder and stays unclickable, so
        // showVideoSizeMenu can only open when a size exists.
        Camera.Size videoSize = cameraSettings.getVideoSize();
        if (videoSize != null) {
            setVideoSizeText(videoSize);
            videoSizeInfo.setOnClickListener(tabClickListener);
        } else {
            setVideoSizeUnavailable();
        }
        bindLinkButton(page);
    }

    private void addOtherPage(LayoutInflater inflater) {
        View page = inflater.inflate(R.layout.setting_others, null);
        pageViews.add(page);

        whiteBalanceInfo = (TextView) page.findViewById(R.id.white_balance_info);
        colorEffectInfo = (TextView) page.findViewById(R.id.color_effect_info);
        switchSettingInfo = (TextView) page.findViewById(R.id.switch_setting_info);

        String whiteBalance = cameraSettings.getWhiteBalance();
        if (!TextUtils.isEmpty(whiteBalance)) {
            setWhiteBalanceText(whiteBalance);
            whiteBalanceInfo.setOnClickListener(tabClickListener);
        }

        String colorEffect = cameraSettings.getColorEffect();
        if (!TextUtils.isEmpty(colorEffect)) {
            setColorEffectText(colorEffect);
            colorEffectInfo.setOnClickListener(tabClickListener);
        }

        // Switch mode comes from preferences, not from the camera manager. loadSwitchMode always
        // returns a mode, so this row is always bound.
        CameraActivity.CaptureMode switchSetting = SettingStore.loadSwitchMode(context);
        setSwitchModeText(switchSetting);
        switchSettingInfo.setOnClickListener(tabClickListener);

        bindLinkButton(page);
    }

    /**
     * Only pages whose layout contains a view with id link get a handler. It records a tracking
     * event and opens a fixed web address through a VIEW intent.
     */
    private void bindLinkButton(View rootView) {
        View link = rootView.findViewById(R.id.link);
        if (link != null) {
            link.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CustomApplication.trackEvent("SettingActivity","To Vendor");
                    Intent intent = new Intent();
                    // The NEW_TASK flag starts the viewer in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction("android.intent.action.VIEW");
                    Uri content_url = Uri.parse("http://www.vendor.example/");
                    intent.setData(content_url);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Only page selection matters here; both scroll callbacks are left empty.
     */
    class PageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            Log.v("SettingActivity", " onPageSelected >> " + position);
            // Slides from the old page's position to the new one. For example, with a step of 360,
            // going from page 0 to page 2 animates from 0 to 720 pixels. currentPage is updated
            // only after the from-value is taken.
            Animation animation = new TranslateAnimation( pageStep * currentPage, pageStep * position, 0, 0);
            currentPage = position;
            // Fill-after holds the cursor at the end offset; without it, the view would snap back
            // once the 300 ms run ends.
            animation.setFillAfter(true);
            animation.setDuration(300);
            cursorView.startAnimation(animation);
        }
    }


    /**
     * All label setters follow one pattern. They store the raw value in the row's tag, which the
     * matching menu reads to mark the current choice, then show the mapped string resource, or the
     * raw value when no mapping exists. runOnUiThread runs the block at once when already on the
     * UI thread, so tags are set before a row can be tapped.
     */
    private void setSceneModeText(final String sceneMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sceneModeInfo.setTag(sceneMode);
                Integer resId = SettingLabels.getSceneModeLabel(sceneMode);
                if (resId != null) {
                    sceneModeInfo.setText(resId);
                }
                else {
                    sceneModeInfo.setText(sceneMode);
                }
            }
        });
    }

    /**
     * The tag holds the int boxed as an Integer; the text is the plain number, e.g. -1.
     */
    private void setExposureText(final int expCompensation) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                exposureInfo.setTag(expCompensation);
                exposureInfo.setText("" + expCompensation);
            }
        });
    }

    private void setFocusModeText(final String focusMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                focusModeInfo.setTag(focusMode);
                Integer resId = SettingLabels.getFocusModeLabel(focusMode);
                if (resId != null) {
                    focusModeInfo.setText(resId);
                }
                else {
                    focusModeInfo.setText(focusMode);
                }
            }
        });
    }

    /**
     * The tag keeps the enum itself, not its string, because showSwitchModeMenu casts it back to
     * CaptureMode.
     */
    private void setSwitchModeText(final CameraActivity.CaptureMode switchMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                switchSettingInfo.setTag(switchMode);
                switchSettingInfo.setText(getSwitchModeLabel(switchMode));
            }
        });
    }

    /**
     * CONTINUE and VIDEO have their own labels; every other mode gets the front/back label.
     */
    private int getSwitchModeLabel ( CameraActivity.CaptureMode mode) {
        return mode.equals(CameraActivity.CaptureMode.CONTINUE) ? R.string.switch_continue :
                mode.equals(CameraActivity.CaptureMode.VIDEO) ? R.string.switch_record_video: R.string.switch_front_back;
    }

    private void setColorEffectText(final String colorEffect) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                colorEffectInfo.setTag(colorEffect);
                Integer resId = SettingLabels.getColorEffectLabel(colorEffect);
                if (resId != null) {
                    colorEffectInfo.setText(resId);
                }
                else {
                    colorEffectInfo.setText(colorEffect);
                }
            }
        });
    }

    private void setWhiteBalanceText(final String whiteBalance) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                whiteBalanceInfo.setTag(whiteBalance);
                Integer resId = SettingLabels.getWhiteBalanceLabel(whiteBalance);
                if (resId != null) {
                    whiteBalanceInfo.setText(resId);
                }
                else {
                    whiteBalanceInfo.setText(whiteBalance);
                }
            }
        });
    }

    /**
     * The Camera.Size object itself is the tag, so the photo menu can compare it with each
     * supported size using equals.
     */
    private void setPhotoSizeText(final Camera.Size size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                photoSizeInfo.setTag(size);
                photoSizeInfo.setText(formatSize(size));
            }
        });
    }

    /**
     * Stores the Size as the tag, like the photo row, and shows it in the same width*height form.
     */
    private void setVideoSizeText(final Camera.Size size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoSizeInfo.setTag(size);
                videoSizeInfo.setText(formatSize(size));
            }
        });
    }

    /**
     * Leaves the tag unset; the row is never given a click listener in this case.
     */
    private void setVideoSizeUnavailable() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                videoSizeInfo.setText("NULL");
            }
        });
    }

    /**
     * Serves the prebuilt page views directly, with each view acting as its own key object.
     */
    class SettingPagerAdapter extends PagerAdapter {

        public List<View> pages;

        public SettingPagerAdapter(List<View> pages) {
            this.pages = pages;
        }

        /**
         * Removes the same view that instantiateItem added for this position.
         */
        @Override
        public void destroyItem(View view, int position, Object object) {
            ((ViewPager) view).removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        /**
         * Adds the stored view at child index 0 and returns it as the key, which isViewFromObject
         * then matches by identity.
         */
        @Override
        public Object instantiateItem(View view, int position) {
            ((ViewPager) view).addView(pages.get(position), 0);
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Item ids are positions in the supported size list, so the click handler maps position
     * straight back to a Camera.Size. The current size is marked by equals against the row's tag.
     */
    private void showPhotoSizeMenu(View anchor) {
        optionPopup = new OptionMenu(this);
        Camera.Size oldSize = (Camera.Size) photoSizeInfo.getTag();
        int count = 0;
        final List<Camera.Size> sizes = CameraActivity.instance.getCameraManager().getSupportedPictureSizes();
        for (Camera.Size size : sizes) {
            optionPopup.addItem(formatSize(size), count, size.equals(oldSize));
            count++;
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                Camera.Size newSize = sizes.get(position);
                if (newSize != null) {
                    setPhotoSizeText(newSize);
                    cameraSettings.setPictureSize(newSize);
                    // When the active camera faces back, the size is saved under the back-camera
                    // keys; otherwise it goes under the other pair, so each camera keeps its own
                    // choice.
                    if (CameraActivity.instance.getCameraManager().getCameraInfo().facing == Camera.CameraInfo.CAMERA_FACING_BACK ){
                        SettingStore.saveBackPhotoSize(context,newSize.width,newSize.height);
                    }else {
                        SettingStore.savePhotoSize(context,newSize.width,newSize.height);
                    }
                }
            }
        });
        optionPopup.show(anchor);
    }

    /**
     * Each item carries the raw mode string. The handler reads it back from item.description, then
     * updates the row and applies the mode to the camera manager.
     */
    private void showFocusModeMenu(View anchor) {
        optionPopup = new OptionMenu(this);
        String currMode = (String) focusModeInfo.getTag();
        List<String> focusModes = cameraSettings.getSupportedFocusModes();
        for (String focusMode : focusModes) {
            optionPopup.addItem(SettingLabels.getFocusModeLabel(focusMode), focusMode, focusMode.equals(currMode));
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                if (item != null) {
                    setFocusModeText(item.description);
                    cameraSettings.setFocusMode(item.description);
                }
            }
        });
        optionPopup.show(anchor);
    }

    private void showExposureMenu(View anchor) {
        optionPopup = new OptionMenu(this);

        // The cast holds because setExposureText stored an Integer before this row became
        // clickable.
        int currExp = (Integer) exposureInfo.getTag();
        int minExp = cameraSettings.getMinExposureCompensation();
        int maxExp = cameraSettings.getMaxExposureCompensation();
        // Lists values from highest to lowest, both ends included; min -2 and max 2 give 2, 1, 0,
        // -1, -2.
        for (int i = maxExp; i >= minExp; i--) {
            optionPopup.addItem("" + i, i, i == currExp);
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                if (item != null) {
                    // item.resId is read as the compensation value, matching the int passed as
                    // each item's id when the list was built.
                    setExposureText(item.resId);
                    cameraSettings.setExposureCompensation(item.resId);
                }
            }
        });
        optionPopup.show(anchor);
    }

    private void showSceneModeMenu(View anchor) {
        optionPopup = new OptionMenu(this);
        String currMode = (String) sceneModeInfo.getTag();
        List<String> sceneModes = cameraSettings.getSupportedSceneModes();
        for (String sceneMode : sceneModes) {
            optionPopup.addItem(SettingLabels.getSceneModeLabel(sceneMode), sceneMode, sceneMode.equals(currMode));
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                if (item != null) {
                    setSceneModeText(item.description);
                    cameraSettings.setSceneMode(item.description);
                }
            }
        });
        optionPopup.show(anchor);
    }

    /**
     * Positions index the supported video size list. The chosen size updates the row and the
     * camera manager, but it is not written to SettingStore.
     */
    private void showVideoSizeMenu(View anchor) {
        optionPopup = new OptionMenu(this);
        int count = 0;
        final List<Camera.Size> sizes = CameraActivity.instance.getCameraManager().getSupportedVideoSizes();
        for (Camera.Size size : sizes) {
            optionPopup.addItem(formatSize(size), count++);
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                Camera.Size size = sizes.get(position);
                if (size != null) {
                    setVideoSizeText(size);
                    cameraSettings.setVideoSize(size);
                }
            }
        });
        optionPopup.show(anchor);
    }

    /**
     * Follows the focus mode flow: the raw value travels in item.description, the label comes from
     * SettingLabels, and the change goes to the camera manager.
     */
    private void showWhiteBalanceMenu(View anchor) {
        optionPopup = new OptionMenu(this);
        String currWhiteBalance = (String) whiteBalanceInfo.getTag();
        List<String> whiteBalances = cameraSettings.getSupportedWhiteBalance();
        for (String whiteBalance : whiteBalances) {
            optionPopup.addItem(SettingLabels.getWhiteBalanceLabel(whiteBalance), whiteBalance, whiteBalance.equals(currWhiteBalance));
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                if (item != null) {
                    setWhiteBalanceText(item.description);
                    cameraSettings.setWhiteBalance(item.description);
                }
            }
        });
        optionPopup.show(anchor);
    }

    /**
     * Same flow as white balance, using the colour effect label map and setter.
     */
    private void showColorEffectMenu(View anchor) {
        optionPopup = new OptionMenu(this);
        String currColorEffect = (String) colorEffectInfo.getTag();
        List<String> colorEffects = cameraSettings.getSupportedColorEffects();
        for (String colorEffect : colorEffects) {
            optionPopup.addItem(SettingLabels.getColorEffectLabel(colorEffect), colorEffect, colorEffect.equals(currColorEffect));
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                if (item != null) {
                    setColorEffectText(item.description);
                    cameraSettings.setColorEffect(item.description);
                }
            }
        });
        optionPopup.show(anchor);
    }

    /**
     * Offers every CaptureMode value. The item description holds the mode's toString, which
     * parseMode turns back into the enum. The choice is only saved to preferences and is not sent
     * to the camera manager.
     */
    private void showSwitchModeMenu(View anchor) {
        optionPopup = new OptionMenu(this);
        CameraActivity.CaptureMode currMode = (CameraActivity.CaptureMode) switchSettingInfo.getTag();
        for (CameraActivity.CaptureMode mode : CameraActivity.CaptureMode.values()) {
            optionPopup.addItem(getSwitchModeLabel(mode), mode.toString(), mode.equals(currMode));
        }
        optionPopup.refresh();
        optionPopup.setItemClickListener(new OptionMenu.ItemClickListener() {
            @Override
            public void onItemClick(View view, OptionMenu.MenuItem item, int position) {
                if (item != null) {
                    CameraActivity.CaptureMode mode = CameraActivity.CaptureMode.parseMode(item.description);
                    setSwitchModeText(mode);
                    SettingStore.saveSwitchMode(context, mode);
                }
            }
        });
        optionPopup.show(anchor);
    }

    /**
     * Formats a size as width*height, e.g. 1920*1080; both the menu items and the row text use it.
     */
    private String formatSize(Camera.Size size) {
        return size.width + "*" + size.height;
    }

}
