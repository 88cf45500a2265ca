/*
 * Wraps one file in the activity's files folder: writefile replaces its content with a string's
 * UTF-8 bytes, and getPathFile gives its absolute path.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LocalFile
{
	private final File file;

	// the file of that name in the app's own files folder
	public LocalFile(Activity activity, String name)
	{
		file = new File(activity.getFilesDir(), name);
	}

	public void writefile(String content)
	{
		// The stream does not append, so old content is overwritten; a failure is only logged, and
		// the caller is not told.
		try (FileOutputStream out = new FileOutputStream(file))
		{
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			Log.e(LorveNix.TAG, "Failed to write " + file, e);
		}
	}

	public String getPathFile()
	{
		return file.getAbsolutePath();
	}
}
