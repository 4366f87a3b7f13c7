/*
 * Opens links by the same rules as GameUtils. A URL containing "|||" sends its first part to an
 * in-app web dialog, "market" or "appmarket" links go to a store picked by the channel value, and
 * anything else goes to any app that handles the URL. The in-app dialog here is titled with the
 * privacy detail string resource.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.fenvabex.R;
import com.fenvabex.dialog.WebDialogFragment;

public final class LinkHelper {

	public static void sendMessageToThirdApp() {

	}

	public static void openUrl(Activity activity, String url) {
		String[] ary = url.split("\\|\\|\\|");
		if (ary.length > 1) {
			// Only the text before the first "|||" is shown, so "A|||B" opens A.
			openInInnerWindow(activity, activity.getString(R.string.privacy_detail_text_title), ary[0]);
		} else {
			try {
				// A leading "appmarket" becomes "market"; later occurrences in the URL stay.
				if (url.startsWith("appmarket")) {
					url = url.replaceFirst("appmarket", "market");
				}
				if (url.startsWith("market")) {
					// A missing store app is swallowed by the catch below. A null channel value
					// makes the switch throw NullPointerException, which is not caught here.
					openAppMarket(activity, url);
				} else {
					openWebUrl(activity, url);
				}
			} catch (ActivityNotFoundException e) {

			}
		}
	}


	private static void openInInnerWindow(Activity activity, String title, String url) {
		WebDialogFragment.show(activity.getFragmentManager(), title, url);
	}


	public static void openWebUrl(Context context, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// NEW_TASK allows starting from an application Context as well as from an activity.
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {

		}
	}

	public static void openAppMarket(Context context, String url) throws ActivityNotFoundException {
		String metaChannel = MetaDataUtils.getStringValue("FENVABEX_CHANNEL");
		// Listed channel values pick a fixed store package, and every other value falls to the
		// default handler.
		switch (metaChannel) {
			case "HUAWEI":
			case "HUAWEI_GAME":
				toHuaweiAppStore(context, url);
				break;
			case "OPPO":
			case "OPPO_APP":
				toOppoAppStore(context, url);
				break;
			case "XIAOMI":
				toXiaomiAppStore(context, url);
				break;
			case "VIVO":
				toVivoAppStore(context, url);
				break;
			default:
				toDefaultAppStore(context, url);
				break;
		}
	}

	private static void toHuaweiAppStore(Context context, String url) throws ActivityNotFoundException {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// An explicit package makes the start throw ActivityNotFoundException when that store is
		// not installed.
		i.setPackage("com.huawei.appmarket");
		i.setData(Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private static void toVivoAppStore(Context context, String url) throws ActivityNotFoundException {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setPackage("com.bbk.appstore");
		i.setData(Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private static void toOppoAppStore(Context context, String url) throws ActivityNotFoundException {
		String heytapPkName = "com.heytap.market";
		String marketPackage = heytapPkName;
		Intent i = new Intent(Intent.ACTION_VIEW);
		// Appended with "&", so the incoming URL must already contain a query part for the result
		// to stay well formed.
		url = url + "&caller=" + context.getPackageName();
		try {
			// If the newer store package is not installed, the older one is targeted without
			// checking that it exists.
			context.getPackageManager().getApplicationInfo(heytapPkName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			marketPackage = "com.oppo.market";
		}

		i.setPackage(marketPackage);
		i.setData(Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private static void toXiaomiAppStore(Context context, String url) throws ActivityNotFoundException {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setPackage("com.xiaomi.market");
		i.setData(Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}

	private static void toDefaultAppStore(Context context, String url) throws ActivityNotFoundException {
		Intent i = new Intent(Intent.ACTION_VIEW);
		// No package is set, so the system resolves any app that can view the URL.
		i.setData(Uri.parse(url));
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(i);
	}
}
