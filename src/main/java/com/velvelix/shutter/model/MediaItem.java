/*
 * Serializable photo record holding a MediaStore id, capture time, path and selection flags,
 * sorted newest-first and able to build a content URI from its id or a file URI from its path.
 */
package com.velvelix.shutter.model;

import android.net.Uri;
import android.provider.MediaStore;

import com.velvelix.shutter.util.DeviceUtils;

import java.io.File;
import java.io.Serializable;

public class MediaItem implements Serializable, Comparable<MediaItem> {
	
	public long id;
	public long dateTaken;
	public int type;
	public String path;
	public boolean loaded;
	public boolean checked;
	
	public boolean isLocal;
	
	public MediaItem(long id, long date, int type, String path) {
		this.id = id;
		this.dateTaken = date;
		// A zero date becomes the current time, so an item without a capture time sorts as newest.
		if (dateTaken == 0)
			dateTaken = System.currentTimeMillis();
		this.type = type;
		this.path = path;
	}
	
	/**
	 * Only this constructor sets isLocal; type stays 0.
	 */
	public MediaItem(long id, long date, String path, boolean local) {
		this.id = id;
		this.dateTaken = date;
		if (dateTaken == 0)
			dateTaken = System.currentTimeMillis();
		this.path = path;
		isLocal = local;
	}
	
	public MediaItem(long id, String path) {
		this(id, 0, 0, path);
	}
	
	public String getUriString() {
		return getContentUri().toString();
	}
	
	public String getFileUriString() {
    	// Non-local items give null here, unlike getFileUri.
    	if (isLocal) {
    		File file = new File(this.path);
    		return Uri.fromFile(file).toString();
    	}
    	
    	return null;
	}
	
	public Uri getFileUri() {
		return Uri.fromFile(new File(path));
	}
	
	public Uri getContentUri() {
		return DeviceUtils.appendId(id, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
	}

	// Newer items sort first.
	public int compareByDate(MediaItem mi) {
		// Arguments are swapped: this at 100 and mi at 200 gives a positive result, so this sorts
		// after mi.
		return Long.compare(mi.dateTaken, this.dateTaken);
	}

	@Override
	public int compareTo(MediaItem another) {
		return compareByDate(another);
	}
	
}
