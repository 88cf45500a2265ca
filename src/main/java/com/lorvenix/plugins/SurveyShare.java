/*
 * Builds share intents from an article and starts them for a result under the request code given
 * at construction. The cloud path wraps a plain-text send in a system chooser with the title and
 * survey. The email path sends subject and email copy straight to a mailto: target and logs when
 * no app resolves it.
 */
package com.lorvenix.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.apache.cordova.CordovaWebView;

public class SurveyShare
{
	private Activity activity;
	private int requestCode;

	public SurveyShare(Activity activity, int requestCode, CordovaWebView webView)
	{
		this.activity = activity;
		this.requestCode = requestCode;
	}

	// offers the article to the apps that keep it in a cloud store
	public void cloudSave(ArticleInternal article)
	{
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, article.title);
		i.putExtra(Intent.EXTRA_TEXT, article.survey + "\n\n" + article.content);

		// The chooser lets the user pick any app that takes plain text, and the result returns
		// under the same request code as email.
		activity.startActivityForResult(Intent.createChooser(i, "Save to cloud using"), requestCode);
	}

	public void sendViaEmail(ArticleInternal article)
	{
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		i.putExtra(Intent.EXTRA_SUBJECT, article.subject);
		i.putExtra(Intent.EXTRA_TEXT, article.emailCopy + "\n\n" + article.content);

		try
		{
			// ACTION_SENDTO with a bare mailto: only resolves to mail apps, so this may find none.
			activity.startActivityForResult(i, requestCode);
		}
		catch (ActivityNotFoundException e)
		{
			Log.e(LorveNix.TAG, "No app sends email", e);
		}
	}
}
