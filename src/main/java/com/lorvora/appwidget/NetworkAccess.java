/*
 * Talks to the sensor hub over HTTP for the widget. post builds a form body, sends it and parses
 * the JSON answer, and every public call goes through it. Sign-in and output writes add an
 * HmacSHA256 signature made by sign. Sign-in passes no context, so no stored credentials go with
 * it, while every other call sends the email and token kept in the lorvora_widget_prefs
 * preferences. refreshToken writes a new token, code and expiry back there, so calls made after it
 * use the new token. getSensorData and getOutputName hand their results over through
 * WidgetProvider's static fields and oldData rather than a return value, so a caller reads those
 * fields right after a true result.
 */
package com.lorvora.appwidget;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Scanner;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the sensor hub service. Every call is a form POST to the address in the system
 * property sensorhub.url, answered with JSON; data calls also send the stored email and token.
 */
public class NetworkAccess {
	public final static String TAG = "GSM_CONTROL";
	/** Set by getSensorData: the reading is more than an hour old, or there is none yet. */
	public static boolean oldData;

	/** Lowercase hex of the HmacSHA256 of data keyed by key. */
	private static String sign(String data, String key) throws NoSuchAlgorithmException, InvalidKeyException {
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA256"));
		StringBuilder hex = new StringBuilder();
		for (byte b : mac.doFinal(data.getBytes())) {
			// Each byte becomes two hex digits, so the 32-byte SHA-256 MAC always gives 64
			// characters; a byte 0x0a prints as 0a, not a.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Params are name, value pairs. With a context, the stored email and token go first. Any
	 * answer but HTTP 200 throws.
	 */
	private static JSONObject post(Context context, String path, String... params) throws IOException, JSONException {
		StringBuilder body = new StringBuilder();
		if (context != null) {
			SharedPreferences prefs = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);
			body.append("email=").append(URLEncoder.encode(prefs.getString("email", ""), "UTF-8"));
			body.append("&token=").append(URLEncoder.encode(prefs.getString("token", ""), "UTF-8"));
		}
		// Params are read as pairs; with an odd count params[i + 1] runs past the end and throws
		// ArrayIndexOutOfBoundsException, which no caller here catches.
		for (int i = 0; i < params.length; i += 2) {
			// The separator depends on what is already written. With credentials, the first param
			// follows &token=...; without them, as at sign-in, the body starts email=... with no
			// leading &. Only values are URL-encoded; names are sent as given.
			body.append(body.length() == 0 ? "" : "&").append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		// The base address is read on every call, so the system property can be repointed between
		// calls; path is appended as is, so it must start with a slash.
		URL url = new URL(System.getProperty("sensorhub.url", "https://panel.sensorhub.example") + path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		// Connect and read each give up after 10 seconds as an IOException, which the public
		// methods log and turn into null, false or an empty list.
		connection.setConnectTimeout(10000);
		connection.setReadTimeout(10000);
		// With output enabled, HttpURLConnection sends a POST; the body must be written and closed
		// before getResponseCode sends the request.
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		// Any status but 200, other 2xx codes included, is a failure, and the body of such an
		// answer is never read.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			throw new IOException(path + " answered " + connection.getResponseCode());
		}
		// The \A delimiter makes Scanner return the whole stream as one token; an empty body gives
		// "", which new JSONObject rejects with JSONException.
		Scanner in = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
		String text = in.hasNext() ? in.next() : "";
		in.close();
		return new JSONObject(text);
	}

	/**
	 * The server's fields of one sensor, under the keys WidgetConfigActivity reads. last_call_sensor
	 * turns from epoch seconds into the time as Time.showTime prints it. The icon is fetched to
	 * storage when it isn't there yet.
	 */
	private static HashMap<String, String> sensor(JSONObject json, Context context) throws JSONException {
		// Every field is copied as text first; the time field is then overwritten below with its
		// formatted form.
		HashMap<String, String> sensor = new HashMap<String, String>();
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			sensor.put(key, json.getString(key));
		}
		if (json.has("last_call_sensor")) {
			Calendar calendar = Calendar.getInstance();
			// Seconds times 1000 gives epoch milliseconds, and Calendar.getInstance reads them in
			// the device's default time zone, so only hours and minutes of local time are kept.
			calendar.setTimeInMillis(json.getLong("last_call_sensor") * 1000);
			sensor.put("last_call_sensor", Time.showTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)));
		}
		if (json.has("img_sensor")) {
			// The file name is derived from the icon address, so an icon fetched once is reused
			// from storage on later calls instead of downloaded again.
			String filename = FileAccess.createFilename(json.getString("img_sensor"), context);
			if (!FileAccess.checkIfFileExist(filename)) {
				FileAccess.downloadFromUrl(json.getString("img_sensor"), filename, context);
			}
		}
		return sensor;
	}

	private static JSONObject readSensor(String deviceId, String sensorId, Context context) throws IOException, JSONException {
		// The answer must carry a sensor object, else getJSONObject throws JSONException, which
		// the callers turn into false.
		return post(context, "/private/v1.5/sensor", "dev_id", deviceId, "sensor_id", sensorId).getJSONObject("sensor");
	}

	/** The sensor's name, else its id, cut to 9 characters and ".." when over 10, as on the tiles. */
	private static String shortName(JSONObject sensor) throws JSONException {
		// The id is used only when name_sensor is missing; if id is missing too, getString throws
		// JSONException.
		String name = sensor.optString("name_sensor", sensor.getString("id"));
		// Worked example: "Living room" has 11 characters, so it becomes its first 9, "Living ro",
		// plus "..", giving 11 characters again; a name of exactly 10 stays whole.
		return name.length() > 10 ? name.substring(0, 9) + ".." : name;
	}

	/**
	 * Signs in: the email goes with its HmacSHA256 signature keyed by the password, never the
	 * password itself. Returns the server's token, code (refresh code) and expires (lifetime in
	 * seconds), or null when the server refuses or can't be reached.
	 */
	public static JSONObject getJSONObjectFromLogin(String email, String password, String path) throws InvalidKeyException, NoSuchAlgorithmException {
		// Signing happens outside the try, so its exceptions reach the caller instead of turning
		// into null.
		String signature = sign(email, password);
		try {
			// A refusal sent as HTTP 200 with an error object comes back as that object, not null,
			// so the caller must look at its fields to tell success from refusal.
			return post(null, path, "email", email, "signature", signature);
		} catch (IOException | JSONException e) {
			Log.d(TAG, "login: " + e);
			return null;
		}
	}

	/** Trades the stored refresh code for a new token; on failure the stored values stay. */
	public static void refreshToken(Context context, String path) {
		SharedPreferences prefs = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE);
		try {
			// The refresh code travels along with the stored email and the old token.
			JSONObject response = post(context, path, "code", prefs.getString("refresh_token", ""));
			// expires is in seconds and becomes an absolute time in epoch milliseconds; for
			// example, "3600" at now = 1,000,000 ms stores 4,600,000. A non-numeric value throws
			// NumberFormatException, which is not caught here.
			long expires = Long.parseLong(response.getString("expires")) * 1000L + System.currentTimeMillis();
			// All three values go in one synchronous commit, so the token, refresh code and expiry
			// are replaced together or not at all.
			prefs.edit().putString("token", response.getString("token"))
					.putString("refresh_token", response.getString("code"))
					.putString("expires_token", expires + "").commit();
		} catch (IOException | JSONException e) {
			Log.d(TAG, "refreshToken: " + e);
		}
	}

	/** The signed-in user's devices: sensor_id (the device id), name_dev and model_dev in brackets. */
	public static ArrayList<HashMap<String, String>> initDevicesList(Context context) throws IOException, JSONException {
		// Unlike the sensor calls, this one throws, so the caller decides what a failed load
		// shows.
		JSONArray devices = post(context, "/private/v1.5/devices").getJSONArray("devices");
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < devices.length(); i++) {
			HashMap<String, String> device = new HashMap<String, String>();
			// The device id is stored under the key sensor_id.
			device.put("sensor_id", devices.getJSONObject(i).getString("id"));
			device.put("name_dev", devices.getJSONObject(i).getString("name"));
			// The model is wrapped in brackets, so HUB-1 becomes (HUB-1).
			device.put("model_dev", "(" + devices.getJSONObject(i).getString("model") + ")");
			list.add(device);
		}
		return list;
	}

	/** One map per sensor of the device; an empty list on failure. */
	public static ArrayList<HashMap<String, String>> getSensors(String deviceId, Context context) {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		try {
			JSONArray sensors = post(context, "/private/v1.5/sensors", "dev_id", deviceId).getJSONArray("sensors");
			for (int i = 0; i < sensors.length(); i++) {
				list.add(sensor(sensors.getJSONObject(i), context));
			}
		} catch (IOException | JSONException e) {
			Log.d(TAG, "getSensors: " + e);
			// Clearing drops sensors already parsed before the failure, so the caller gets all of
			// them or none.
			list.clear();
		}
		return list;
	}

	/** Fills WidgetProvider's reading fields and oldData; false when the reading can't be had. */
	public static boolean getSensorData(String deviceId, String sensorId, Context context) {
		try {
			JSONObject json = readSensor(deviceId, sensorId, context);
			HashMap<String, String> sensor = sensor(json, context);
			// A missing last_call_sensor counts as 0, the epoch, and is therefore old. A call 61
			// minutes ago gives 3,660,000 ms, which is over the 3,600,000 ms of one hour.
			oldData = System.currentTimeMillis() - json.optLong("last_call_sensor") * 1000 > 3600000;
			WidgetProvider.value = json.optString("last_value_sensor");
			// Replaces the HTML degree entity with the ° sign, so &deg;C shows as °C.
			WidgetProvider.units = json.optString("unit_sensor").replace("&deg;C", "\u00B0C");
			WidgetProvider.name = shortName(json);
			// Takes the hours and minutes built by sensor(), not the raw seconds.
			WidgetProvider.time = json.has("last_call_sensor") ? sensor.get("last_call_sensor") : "";
			// The value is -1 when the server sends no fixed_sensor.
			WidgetProvider.fixed = json.optInt("fixed_sensor", -1);
			// The icon fields are reset first, so a sensor without an icon does not keep the
			// previous sensor's image.
			WidgetProvider.imgPath = "";
			WidgetProvider.img = null;
			if (json.has("img_sensor")) {
				WidgetProvider.imgPath = FileAccess.createFilename(json.getString("img_sensor"), context);
				WidgetProvider.img = FileAccess.createDrawableFromFile(WidgetProvider.imgPath);
			}
			// A JSONException part-way through returns false with some WidgetProvider fields
			// already changed.
			return true;
		} catch (IOException | JSONException e) {
			Log.d(TAG, "getSensorData: " + e);
			return false;
		}
	}

	/** Sets WidgetProvider.name to the output's name; false when it can't be had. */
	public static boolean getOutputName(String deviceId, String sensorId, Context context) {
		try {
			// Only the name is read; the value, time and icon fields are left as they were.
			WidgetProvider.name = shortName(readSensor(deviceId, sensorId, context));
			return true;
		} catch (IOException | JSONException e) {
			Log.d(TAG, "getOutputName: " + e);
			return false;
		}
	}

	/** Sends the value for the output, signed with HmacSHA256 keyed by the stored token. */
	public static boolean postOutputValue(String value, String deviceId, String sensorId, String path, Context context) throws InvalidKeyException, NoSuchAlgorithmException {
		String token = context.getSharedPreferences("lorvora_widget_prefs", Context.MODE_PRIVATE).getString("token", "");
		// The signed message is the device id, sensor id and value joined by colons, such as
		// 2002:out1:1, keyed by the token as stored at this moment.
		String signature = sign(deviceId + ":" + sensorId + ":" + value, token);
		try {
			// The answer's content is ignored: any 200 with valid JSON counts as success.
			post(context, path, "dev_id", deviceId, "sensor_id", sensorId, "value", value, "signature", signature);
			return true;
		} catch (IOException | JSONException e) {
			Log.d(TAG, "postOutputValue: " + e);
			return false;
		}
	}
}
