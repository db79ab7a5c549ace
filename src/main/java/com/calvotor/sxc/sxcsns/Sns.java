/*
 * Launches Android share intents from Unity's current activity. checkInstall reports whether a
 * package is installed. share builds either a multi-image ACTION_SEND_MULTIPLE intent or a single
 * ACTION_SEND intent carrying a video or plain text, then attaches an optional message. It starts
 * the intent either in a named app or through the system chooser. File paths become content URIs
 * through FileProvider on Android 7 and later, and file URIs before that.
 */
package com.calvotor.sxc.sxcsns;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;

public class Sns {

	// インストールされたソーシャルネットワークかどうかを確認する。
	public static boolean checkInstall(String arg_packName) {
		// A null name counts as installed, so callers that pass no package proceed as if the
		// target exists.
		if (arg_packName == null) {
			return true;
		}
		PackageManager packMgr = UnityPlayer.currentActivity.getPackageManager();
		try {
			// getPackageInfo throws NameNotFoundException for an unknown package, and any
			// exception here is treated as not installed.
			packMgr.getPackageInfo(arg_packName, PackageManager.GET_ACTIVITIES);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * intentを使ったシェア
	 *
	 * @param arg_message
	 *            入力されたメッセージ
	 * @param arg_package
	 *            パッケージ名
	 * @param arg_activity
	 *            アクティビティ名
	 * @param arg_imagePath
	 *            画像設定
	 *            画像が必要無い場合はnullが得られる。
	 *            外部ファイルの場合絶対パスが入っている。
	 * @param arg_videoPath
	 *            動画設定
	 *            動画が必要無い場合はnullが得られる。
	 *            外部ファイルの場合絶対パスが入っている。
	 * @return 常にtrue
	 */
	public static boolean share(String arg_message, String arg_package, String arg_activity, String arg_imagePath,
								String arg_imagePath2, String arg_imagePath3, String arg_imagePath4, String arg_videoPath) {
		Activity activity = UnityPlayer.currentActivity;
		Intent intent = new Intent();
		// Any non-null image path selects this branch, and then the video path is ignored.
		if (arg_imagePath != null || arg_imagePath2 != null || arg_imagePath3 != null || arg_imagePath4 != null) {
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			intent.setType("image/*");

			// The helpers skip null or empty paths, so the list may hold fewer than four URIs.
			ArrayList<CharSequence> imageUris = new ArrayList<CharSequence>();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				Context context = activity.getApplicationContext();
				addFileProvider(context, activity, imageUris, arg_imagePath);
				addFileProvider(context, activity, imageUris, arg_imagePath2);
				addFileProvider(context, activity, imageUris, arg_imagePath3);
				addFileProvider(context, activity, imageUris, arg_imagePath4);
			} else {
				addFile(imageUris, arg_imagePath);
				addFile(imageUris, arg_imagePath2);
				addFile(imageUris, arg_imagePath3);
				addFile(imageUris, arg_imagePath4);
			}
			intent.putCharSequenceArrayListExtra(Intent.EXTRA_STREAM, imageUris);
		} else {
			intent.setAction(Intent.ACTION_SEND);

			if (arg_videoPath != null)
				intent.setType("video/*");
			else
				intent.setType("text/plain");

			if (arg_videoPath != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
					Context context = activity.getApplicationContext();
					File fileVideo = new File(arg_videoPath);
					// The authority is the package name plus ".fileprovider" and must match a
					// FileProvider declared by the app. getUriForFile throws if the file lies
					// outside that provider's configured paths.
					Uri uri_video = FileProvider.getUriForFile(context, activity.getPackageName()+".fileprovider", fileVideo);
					intent.putExtra(Intent.EXTRA_STREAM, uri_video);
				} else {
					File videoFileToShare = new File(arg_videoPath);
					Uri uri = Uri.fromFile(videoFileToShare);
					intent.putExtra(Intent.EXTRA_STREAM, uri);
				}
			}
		}
		if (arg_message != null && arg_message.length() > 0) {
			intent.putExtra(Intent.EXTRA_TEXT, arg_message);
		}

		// With a package, the intent goes straight to that app, and to the given activity if one
		// is named. Without a package, the user picks a target from the chooser.
		if (arg_package != null && arg_package.length() > 0) {
			if (arg_activity != null && arg_activity.length() > 0) {
				intent.setClassName(arg_package, arg_activity);
			}
			intent.setPackage(arg_package);
			activity.startActivity(intent);
		} else {
			Intent chooserIntent = Intent.createChooser(intent, null);
			chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intent);
			activity.startActivity(chooserIntent);
		}

		return true;
	}

	private static void addFileProvider(Context context, Activity activity, ArrayList images, String path) {
		if (path != null && path.length() > 0) {
			File file = new File(path);
			Uri uri = FileProvider.getUriForFile(context, activity.getPackageName()+".fileprovider", file);
			images.add(uri);
		}
	}
	private static void addFile(ArrayList images, String path) {
		if (path != null && path.length() > 0) {
			File file = new File(path);
			Uri uri = Uri.fromFile(file);
			images.add(uri);
		}
	}
}
