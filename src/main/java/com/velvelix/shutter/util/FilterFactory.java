/*
 * Builds GPUImage filters from a FilterType and lets a seek bar drive them. createFilter makes a
 * new filter on each call, giving a starting value to the four types that take one. FilterAdjuster
 * wraps one filter and, through setProgress, sets that value from a progress of 0 to 100.
 * Grayscale, invert and the plain filter have no value, so isAdjustable is false for them.
 */
package com.velvelix.shutter.util;

import android.content.Context;

import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageSepiaFilter;

/**
 * The filters of the filter screen, one gallery tile per type.
 */
public class FilterFactory {

    public enum FilterType {
        NORMAL,
        BRIGHTNESS,
        CONTRAST,
        SATURATION,
        SEPIA,
        GRAYSCALE,
        INVERT
    }

    public static GPUImageFilter createFilter(Context context, FilterType type) {
        switch (type) {
            case BRIGHTNESS:
                return new GPUImageBrightnessFilter(0.0f);
            case CONTRAST:
                return new GPUImageContrastFilter(1.0f);
            case SATURATION:
                return new GPUImageSaturationFilter(1.0f);
            case SEPIA:
                return new GPUImageSepiaFilter(1.0f);
            case GRAYSCALE:
                return new GPUImageGrayscaleFilter();
            case INVERT:
                return new GPUImageColorInvertFilter();
            // NORMAL comes here and gets the plain filter.
            default:
                return new GPUImageFilter();
        }
    }

    /**
     * Maps the seek bar's 0 to 100 onto the main value of the filters that have one.
     */
    public static class FilterAdjuster {

        private final GPUImageFilter filter;

        public FilterAdjuster(GPUImageFilter filter) {
            this.filter = filter;
        }

        /**
         * These are the four types that setProgress handles.
         */
        public boolean isAdjustable() {
            return filter instanceof GPUImageBrightnessFilter || filter instanceof GPUImageContrastFilter
                    || filter instanceof GPUImageSaturationFilter || filter instanceof GPUImageSepiaFilter;
        }

        public void setProgress(int progress) {
            // A filter of any other type is left unchanged.
            if (filter instanceof GPUImageBrightnessFilter) {
                ((GPUImageBrightnessFilter) filter).setBrightness(range(progress, -1.0f, 1.0f));
            } else if (filter instanceof GPUImageContrastFilter) {
                ((GPUImageContrastFilter) filter).setContrast(range(progress, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageSaturationFilter) {
                ((GPUImageSaturationFilter) filter).setSaturation(range(progress, 0.0f, 2.0f));
            } else if (filter instanceof GPUImageSepiaFilter) {
                ((GPUImageSepiaFilter) filter).setIntensity(range(progress, 0.0f, 2.0f));
            }
        }

        private static float range(int progress, float start, float end) {
            // Progress is not bounded here: the line runs from start at 0 to end at 100. For
            // example, brightness at 25 gives -1 + 2 * 25 / 100 = -0.5, and contrast at 50 gives
            // 1.0; a progress over 100 would go past end.
            return start + (end - start) * progress / 100.0f;
        }
    }
}
