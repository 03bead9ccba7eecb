package com.velteno.mantraallgod;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

/**
 * Copies a track to shared storage, adds it to the MediaStore as a ringtone, notification or
 * alarm sound and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR
 * (with the message in extra.ERROR_MESSAGE) and shows the outcome in a toast. Without the user's
 * grant to modify system settings it opens that setting for this app and ends in ERROR.
 */
public class SetRingtoneService extends IntentService
{
	private static final String PREFIX = "com.velteno.mantraallgod.SetRingtoneService.";

	public SetRingtoneService()
	{
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
		String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
		int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		String typeName = getString(type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound
				: type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound : R.string.ringtone);

		Intent result = new Intent();
		result.addCategory(Intent.CATEGORY_DEFAULT);
		String message;
		try
		{
			// Setting a default sound needs the user's "modify system settings" grant: ask for it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.System.canWrite(this))
			{
				startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()))
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				throw new SecurityException(getString(R.string.allow_modify_system_settings));
			}
			Uri uri = store(item, folder, type);
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			message = getString(R.string.ringtone_set, item.getTitle(), typeName);
			result.setAction(PREFIX + "RINGTONE_SET");
		}
		catch (IOException | RuntimeException e)
		{
			message = getString(R.string.unable_to_set_ringtone, typeName, e.getMessage());
			result.setAction(PREFIX + "ERROR");
			result.putExtra("com.velteno.mantraallgod.extra.ERROR_MESSAGE", message);
		}
		sendBroadcast(result);

		final String toast = message;
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				Toast.makeText(getApplicationContext(), toast, Toast.LENGTH_LONG).show();
			}
		});
	}

	/** Copies the item's audio to shared storage and returns its new MediaStore entry. */
	private Uri store(AudioItem item, String folder, int type) throws IOException
	{
		String uri = item.getUri();
		String name = Uri.parse(uri).getLastPathSegment();
		String extension = MimeTypeMap.getFileExtensionFromUrl(name);
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
				: type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
		values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
		values.put(type == RingtoneManager.TYPE_ALARM ? MediaStore.Audio.AudioColumns.IS_ALARM
				: type == RingtoneManager.TYPE_NOTIFICATION ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
				: MediaStore.Audio.AudioColumns.IS_RINGTONE, true);

		ContentResolver resolver = getContentResolver();
		InputStream in;
		try
		{
			in = open(item, folder);
		}
		catch (IOException e)
		{
			throw new IOException(getString(R.string.error_cannot_open_audio, item.getTitle()), e);
		}
		try
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			{
				// The MediaStore owns the file; it stays pending until it is written.
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.IS_PENDING, 1);
				Uri entry = resolver.insert(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
				if (entry == null)
					throw new IOException(getString(R.string.error_media_store_insert, name));
				copy(in, resolver.openOutputStream(entry));
				values.clear();
				values.put(MediaStore.MediaColumns.IS_PENDING, 0);
				resolver.update(entry, values, null, null);
				return entry;
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
			// An earlier entry for the same file is replaced.
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
			Uri entry = resolver.insert(table, values);
			if (entry == null)
				throw new IOException(getString(R.string.error_media_store_insert, name));
			return entry;
		}
		finally
		{
			in.close();
		}
	}

	/** An asset track lies under the playlist's audio folder; a remote one is downloaded from its URL. */
	private InputStream open(AudioItem item, String folder) throws IOException
	{
		String uri = item.getUri();
		if (item.isAsset())
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
		return new URL(uri).openStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		try
		{
			byte[] buffer = new byte[8192];
			int count;
			while ((count = in.read(buffer)) > 0)
				out.write(buffer, 0, count);
		}
		finally
		{
			out.close();
		}
	}
}
