/*
 * Saves the switch mode and two photo sizes in one private preferences file. Each change is
 * written with commit, which stores it before the call returns. Photo sizes are kept under
 * separate key pairs for the back camera and for the other camera.
 */
package com.velvelix.shutter.activity;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingStore {


    /**
     * Stores the enum's toString, which is the form loadSwitchMode compares against.
     */
    public static void saveSwitchMode (Context context, CameraActivity.CaptureMode mode ){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putString("switch_mode",mode.toString());
        editor.commit();
    }

    /**
     * A missing or unknown string maps to FRONT_BACK, so the result is never null.
     */
    public static CameraActivity.CaptureMode loadSwitchMode(Context context){
        SharedPreferences preferences= getPreferences(context);
        String modeStr= preferences.getString("switch_mode","");
        return modeStr.equals(CameraActivity.CaptureMode.CONTINUE.toString()) ? CameraActivity.CaptureMode.CONTINUE:
                (modeStr.equals(CameraActivity.CaptureMode.VIDEO.toString()) ? CameraActivity.CaptureMode.VIDEO:CameraActivity.CaptureMode.FRONT_BACK);
    }

    public static void savePhotoSize(Context context,int width,int height){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("photo_size_width",width);
        editor.putInt("photo_size_height",height);
        editor.commit();
    }

    /**
     * Returns {0, 0} when nothing has been saved yet.
     */
    public static int[] loadPhotoSize(Context context){
        SharedPreferences preferences = getPreferences(context);
        int width = preferences.getInt("photo_size_width",0);
        int height = preferences.getInt("photo_size_height",0);
        return new int[]{width,height};
    }

    public static void saveBackPhotoSize(Context context,int width,int height){
        SharedPreferences.Editor editor = getPreferences(context).edit();
        editor.putInt("photo_size_width_Back",width);
        editor.putInt("photo_size_height_Back",height);
        editor.commit();
    }

    /**
     * Works like loadPhotoSize but reads the back-camera keys, also defaulting to {0, 0}.
     */
    public static int[] loadBackPhotoSize(Context context){
        SharedPreferences preferences = getPreferences(context);
        int width = preferences.getInt("photo_size_width_Back",0);
        int height = preferences.getInt("photo_size_height_Back",0);
        return new int[]{width,height};
    }


    /**
     * Every method uses this one file name, so each setting needs its own distinct key.
     */
    private static SharedPreferences getPreferences(Context context){
        return  context.getSharedPreferences("com.banggood.shutter.setting_info", Context.MODE_PRIVATE);
    }

}
