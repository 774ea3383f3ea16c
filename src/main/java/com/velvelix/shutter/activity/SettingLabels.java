/*
 * Turns raw camera parameter strings for white balance, colour effect, scene mode and focus mode
 * into string resource ids for display. Each getter is a plain map lookup that returns null for
 * any value not listed, and callers then show the raw string instead. Two public constants expose
 * the external storage content URIs for images and videos.
 */
package com.velvelix.shutter.activity;

import android.net.Uri;
import android.provider.MediaStore;

import com.velvelix.shutter.R;

import java.util.HashMap;

public class SettingLabels {

    /**
     * Keys must match the camera's parameter strings exactly, case and hyphens included, or the
     * lookup returns null.
     */
    private static HashMap<String, Integer> whiteBalanceLabels = new HashMap<String, Integer>();
    private static HashMap<String, Integer> sceneModeLabels;
    private static HashMap<String, Integer> focusModeLabels;
    private static HashMap<String, Integer> colorEffectLabels;

    /**
     * MediaStore content URIs for images and videos on external storage.
     */
    public static final Uri imageContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    public static final Uri videoContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

    static {
        // The white balance map is created at its declaration; the other three maps are created in
        // this block just before being filled. All four are ready before any getter can run,
        // because static initialisation finishes on class load.
        whiteBalanceLabels.put("auto", R.string.setting_white_balance_entry_auto);
        whiteBalanceLabels.put("cloudy-daylight", R.string.setting_white_balance_entry_cloudy_daylight);
        whiteBalanceLabels.put("daylight", R.string.setting_white_balance_entry_daylight);
        whiteBalanceLabels.put("fluorescent", R.string.setting_white_balance_entry_fluorescent);
        whiteBalanceLabels.put("incandescent", R.string.setting_white_balance_entry_incandescent);
        whiteBalanceLabels.put("shade", R.string.setting_white_balance_entry_shade);
        whiteBalanceLabels.put("twilight", R.string.setting_white_balance_entry_twilight);
        whiteBalanceLabels.put("warm-fluorescent", R.string.setting_white_balance_entry_warm_fluorescent);

        colorEffectLabels = new HashMap<String, Integer>();
        colorEffectLabels.put("aqua", R.string.setting_color_effect_entry_aqua);
        colorEffectLabels.put("blackboard", R.string.setting_color_effect_entry_blackboard);
        colorEffectLabels.put("mono", R.string.setting_color_effect_entry_mono);
        colorEffectLabels.put("negative", R.string.setting_color_effect_entry_negative);
        colorEffectLabels.put("none", R.string.setting_color_effect_entry_none);
        colorEffectLabels.put("posterize", R.string.setting_color_effect_entry_posterize);
        colorEffectLabels.put("sepia", R.string.setting_color_effect_entry_sepia);
        colorEffectLabels.put("solarize", R.string.setting_color_effect_entry_solarize);
        colorEffectLabels.put("whiteboard", R.string.setting_color_effect_entry_whiteboard);

        sceneModeLabels = new HashMap<String, Integer>();
        sceneModeLabels.put("action", R.string.setting_scene_mode_entry_action);
        sceneModeLabels.put("auto", R.string.setting_scene_mode_entry_auto);
        sceneModeLabels.put("beach", R.string.setting_scene_mode_entry_beach);
        sceneModeLabels.put("candlelight", R.string.setting_scene_mode_entry_candlelight);
        sceneModeLabels.put("fireworks", R.string.setting_scene_mode_entry_fireworks);
        sceneModeLabels.put("landscape", R.string.setting_scene_mode_entry_landscape);
        sceneModeLabels.put("night", R.string.setting_scene_mode_entry_night);
        sceneModeLabels.put("night-portrait", R.string.setting_scene_mode_entry_night_portrait);
        sceneModeLabels.put("party", R.string.setting_scene_mode_entry_party);
        sceneModeLabels.put("portrait", R.string.setting_scene_mode_entry_portrait);
        sceneModeLabels.put("sports", R.string.setting_scene_mode_entry_sports);
        sceneModeLabels.put("snow", R.string.setting_scene_mode_entry_snow);
        sceneModeLabels.put("steadyphoto", R.string.setting_scene_mode_entry_steadyphoto);
        sceneModeLabels.put("sunset", R.string.setting_scene_mode_entry_sunset);
        sceneModeLabels.put("theatre", R.string.setting_scene_mode_entry_theatre);

        // Only five focus modes have labels here; any other supported mode is shown by its raw
        // string.
        focusModeLabels = new HashMap<String, Integer>();
        focusModeLabels.put("auto", R.string.setting_focus_mode_entry_auto);
        focusModeLabels.put("edof", R.string.setting_focus_mode_entry_edof);
        focusModeLabels.put("fixed", R.string.setting_focus_mode_entry_fixed);
        focusModeLabels.put("infinity", R.string.setting_focus_mode_entry_infinity);
        focusModeLabels.put("macro", R.string.setting_focus_mode_entry_macro);
    }

    /**
     * Returns null for an unknown value, and also for null input, since HashMap accepts a null key
     * lookup.
     */
    public static Integer getWhiteBalanceLabel(String whiteBalance) {
        return whiteBalanceLabels.get(whiteBalance);
    }

    public static Integer getColorEffectLabel(String colorEffect) {
        return colorEffectLabels.get(colorEffect);
    }

    public static Integer getSceneModeLabel(String sceneMode) {
        return sceneModeLabels.get(sceneMode);
    }

    public static Integer getFocusModeLabel(String focusMode) {
        return focusModeLabels.get(focusMode);
    }

}
