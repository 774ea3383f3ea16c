package com.velvelix.shutter;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.velvelix.shutter.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app under Robolectric as a phone would, from its launcher activity, then
 * saves a screenshot to target/screenshot.png and prints which activity shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void start() throws Exception {
        // This class does not extend HostTestCase, so it installs the host itself and nothing is
        // reset afterwards.
        Host.install();
        Activity shown = Host.launch();
        View screen = shown.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, so the decor view must already be laid
        // out by launch.
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        // This path is relative to the working directory. If target/ does not exist,
        // FileOutputStream throws.
        File file = new File("target/screenshot.png");
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Showing: " + shown.getClass().getSimpleName() + ", screenshot: " + file.getAbsolutePath());
    }
}
