/*
 * Saves and restores widget display state in the "lorvora_widget_prefs" preferences under keys of
 * a field prefix plus the widget id, and keeps sensor images in a mnt/xmls folder under external
 * storage. createFilename turns an image URL into a local file name, downloadFromUrl saves the
 * image under such a name, and checkIfFileExist and createDrawableFromFile look it up in the same
 * folder. Both createFilename and downloadFromUrl append "/android/<density>.png" with density
 * read from preferences (0 if unset), so they refer to the same image for the same URL.
 */
package com.lorvora.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.util.ByteArrayBuffer;

public class FileAccess {
	public final static String TAG = "GSM_CONTROL";

	/*
	 * Sensor input
	 */
	public static void saveWidgetInputState(Context context,int id, String value, String unit, String name, String time, String imgPath) {
		// Keys join the field name and the widget id, e.g. value_7 for widget 7. An empty name or
		// imgPath leaves the stored one in place, so an update without them keeps the old name and
		// image; a null name or imgPath throws NullPointerException.
		SharedPreferences preferences = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("value_" + id, value);
		editor.putString("unit_" + id, unit);

		if (!name.equals("")) {
			editor.putString("name_" + id, name);
		}

		editor.putString("time_" + id, time);

		if (!imgPath.equals("")) {
			editor.putString("img_" + id, imgPath);
		}

		editor.commit();
	}

	public static void saveWidgetOutputState(Context context, int id, String value) {
		SharedPreferences preferences = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Output widgets store only a name, under the same name_ key input widgets use, which
		// getSavedWidgetOutputState reads back.
		editor.putString("name_" + id, value);
		editor.commit();
	}

	public static void getSavedWidgetInputState(Context context, RemoteViews views, int id) {
		SharedPreferences preferences = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);
		// Keys never saved show as empty text.
		views.setTextViewText(R.id.widget_value_tv, preferences.getString("value_" + id, ""));
		views.setTextViewText(R.id.widget_unit_tv, preferences.getString("unit_" + id, ""));
		views.setTextViewText(R.id.widget_name_tv, preferences.getString("name_" + id, ""));
		views.setTextViewText(R.id.widget_time_tv, preferences.getString("time_" + id, ""));

		// if there is an image saved 
		if (preferences.contains("img_" + id)) {
			// createFromPath returns null for a file it cannot read, such as one removed since;
			// the widget then keeps its image.
			String img = preferences.getString("img_" + id, "");
			Drawable drawable = createDrawableFromFile(img);
			if (drawable != null) {
				Bitmap  bitmap = (( BitmapDrawable ) drawable ).getBitmap();
				views.setImageViewBitmap(R.id.widget_image, bitmap); 
			}
		}
	}
	/*
	 * Sensor output
	 */
	public static void getSavedWidgetOutputState(Context context, RemoteViews views, int id) {
		SharedPreferences preferences = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);
		views.setTextViewText(R.id.widget_name_tv, preferences.getString("name_" + id, ""));
	}

	public static Drawable createDrawableFromFile(String filename) {
		// build path to file
		File sdcard = Environment.getExternalStorageDirectory();
		// checkIfFileExist and downloadFromUrl build this same folder path, so a file saved by
		// downloadFromUrl is found here by its name.
		File dir = new File(sdcard.getAbsolutePath() + "/mnt/xmls");
		String path = dir.getPath();
		String filePath = path + "/" + filename;
		Log.d(TAG, "path: " + filePath); 
		return Drawable.createFromPath(filePath);
	}

	public static String createFilename(String url, Context context) {
		SharedPreferences preferences = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);	
		int density = preferences.getInt("density", 0);
		String filename = url + "/android/" + density + ".png";
		// A double quote directly before a slash becomes a second slash before the segments are
		// counted.
		filename = filename.replace("\"/", "//");
		// keep the last three path segments as the file name
		int from = filename.lastIndexOf("/");					
		String subFolder = filename.substring(0, from);
		from = subFolder.lastIndexOf("/");					
		subFolder = subFolder.substring(0, from);
		from = subFolder.lastIndexOf("/");					
		subFolder = filename.substring(from + 1, filename.length());
		subFolder = subFolder.replace("/", "_"); // slashes are not allowed in a file name
		
		Log.d(TAG, "filename: " + subFolder); 
		return subFolder;
	}

	public static boolean checkIfFileExist(String filename) {
		// check if file exists 
		File sdcard = Environment.getExternalStorageDirectory();
		File dir = new File(sdcard.getAbsolutePath() + "/mnt/xmls");
		String dirPath = dir.getPath();
		Log.d(TAG, "directory: " + dirPath); 
		File file = new File(dirPath + "/" + filename);	
		return file.exists();
	}

	/**
	 * Returns true only when the download and the write both finish; any exception, such as a
	 * failed connection or a folder that could not be created, is printed and gives false.
	 */
	public static boolean downloadFromUrl(String preferedUrl, String fileName, Context context) {
		try {
			int count;
			SharedPreferences preferences = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);	
			int density = preferences.getInt("density", 0);
			String imageUrl = preferedUrl + "/android/" + density + ".png";

			// creates directory
			File sdcard = Environment.getExternalStorageDirectory();
			File dir = new File(sdcard.getAbsolutePath() + "/mnt/xmls");
			if (!dir.exists()) {
				dir.mkdirs(); 
			}

			URL url = new URL(imageUrl);
			File file = new File(dir, fileName);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			// The whole response is held in memory, growing from an initial 5000 bytes, before the
			// file is opened, so a failed read never creates or truncates the file.
			ByteArrayBuffer baf = new ByteArrayBuffer(5000);

			// read returns one byte at a time as 0 to 255, or -1 at end of stream, which ends the
			// loop.
			while ((count = bis.read()) != -1) {
				baf.append((byte) count);
			}
			bis.close();

			// Opening the stream creates or replaces the file; the finally block closes it even
			// when the write fails.
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(baf.toByteArray());
				fos.flush();
			} finally {
				fos.close();
			}

			Log.d(TAG, "Downloaded");

		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}
}
