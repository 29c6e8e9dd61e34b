/*
 * Static helpers that build and launch Android intents and read a few app-level values. openUrl
 * and sendFeedbackEmail start activities directly from the given Context, while createShareIntent
 * only builds an ACTION_SEND intent and leaves launching it to the caller.
 * shouldShowUsageAccessPrompt combines two AppOpsUtil checks with the suppress flag from
 * AppConfig. getChannelName reads a CHANNEL entry from the app's manifest meta-data. The methods
 * share no state and can be called in any order.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import com.velnovel.android.da.R;
import com.velnovel.android.da.common.util.AppOpsUtil;
import com.velnovel.android.da.common.util.Logger;

import java.io.File;

/**
 * A helper class which provides utility methods for starting activities
 */
public final class AppHelper {

    /** Open the specified URL in the default browser */
    public static void openUrl(Context context, String url) {
        // Uri.parse does not validate the string, so a malformed URL only shows up as having no
        // activity to handle it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        try {
            // When no app can handle the view intent, the failure is logged and the method returns
            // normally, so callers get no signal.
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Logger.warn("AppHelper", String.format("ActivityNotFoundException while opening: %s", url));
            // Could not find any apps to open the specified URL. Ignore.
        }
    }

    /** Open a chooser to send a feedback email */
    public static void sendFeedbackEmail(Context context) {
        Intent captureIntent;
        String emailURI;
        String mdmVersion;
        PackageInfo pInfo;
        String toEmailAddress = "no@email.com";
        String emailSubject = context.getResources().getString(R.string.Feedback_Subject_Android);

        //try to get the MDM version from the package manager
        try {
            // Flag 0 asks for no extra package details; only versionName is used, and it goes into
            // the email body.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mdmVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // If the app's own package lookup fails, the body reports this fixed version string
            // instead.
            mdmVersion = "4.0.0";
        }
        // The body starts with two blank lines so the user can type above the resource text and
        // the device model, Android release and version lines.
        String message = "\n\n" + context.getResources().getString(R.string.Feedback_MessageDoNotDelete) + "\n\nDevice: " + android.os.Build.MODEL + "\nAndroid: " + android.os.Build.VERSION.RELEASE + "\nMDM Version: " + mdmVersion;

        //Create the intent and email fields
        captureIntent = new Intent(Intent.ACTION_SENDTO);
        // Each part of the mailto URI is percent-encoded separately, so spaces and newlines in the
        // subject and body survive; for example, a newline becomes %0A.
        emailURI = Uri.encode(toEmailAddress);
        captureIntent.setData(Uri.parse("mailto:" + emailURI + "?subject=" + Uri.encode(emailSubject) + "&body=" + Uri.encode(message)));
        // ACTION_SENDTO with a mailto URI limits the chooser to email apps; unlike openUrl, this
        // method does not catch ActivityNotFoundException, so it reaches the caller.
        context.startActivity(Intent.createChooser(captureIntent, "Send Feedback:"));
    }
    /**
     * Both branches set the app title as the subject and the share message as the text. The file
     * is attached only when attachFile is true and shareFile is non-null; otherwise the type falls
     * back to text/plain and mimeType is ignored.
     */
    public static Intent createShareIntent(Context context, boolean attachFile, File shareFile, String mimeType) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        if (attachFile && shareFile != null) {
            shareIntent.setType(mimeType);
            shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://" + shareFile.toString()));
        } else {
            shareIntent.setType("text/plain");
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, (context.getResources().getString(R.string.AppTitle)));
        shareIntent.putExtra(Intent.EXTRA_TEXT, (context.getResources().getString(R.string.Share_Message)));
        return shareIntent;
    }

    /**
     * Returns true only when usage access is blocked and either isUsageAccessSettingsMissing
     * returns false or the config does not suppress the prompt; for example, blocked with
     * suppression on gives true only if the settings check returns false.
     */
    public static boolean shouldShowUsageAccessPrompt(Context context) {
        final boolean isBlocked = AppOpsUtil.isUsageAccessBlocked(context);
        final boolean isMissing = !AppOpsUtil.isUsageAccessSettingsMissing(context.getPackageManager());
        final boolean shouldSuppressUsageAccessPrompt = AppConfig.getConfig().getSuppressUsageAccessPrompt();
        return isBlocked && (isMissing || !shouldSuppressUsageAccessPrompt);
    }

    public static String getChannelName(Context context) {
        String channelId = "Baidu";
        try {
            // GET_META_DATA is needed for ai.metaData to be filled in from the manifest.
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;

            // A null or empty CHANNEL value falls back to the default name.
            if (metaData.getString("CHANNEL") != null && !metaData.getString("CHANNEL").isEmpty())
                channelId = metaData.getString("CHANNEL");
            else
                channelId = "Baidu";
        } catch (Exception e) {
            // Any exception, including a null metaData bundle when the manifest declares no
            // meta-data, also yields the default name.
            channelId = "Baidu";
        }
        return channelId;
    }
}
