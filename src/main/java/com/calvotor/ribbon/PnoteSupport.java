/*
 * Registers one high-importance push-notification channel on Android 8 (API 26) and later.
 * initializeChannel looks up string resources named pnote_channel_name and
 * pnote_channel_description, falls back to built-in Japanese defaults when a lookup fails, and
 * passes the result to createChannel. createChannel builds the channel and registers it through
 * NotificationManager. The static isInitializeChannel flag makes later calls return early.
 */
package com.calvotor.ribbon;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Resources;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import com.unity3d.player.UnityPlayer;

public class PnoteSupport {
	private static final String PNOTE_CHANNEL_ID = "com.calvotor.pnote.channel";
	private static final String PNOTE_CHANNEL_NAME= "プッシュ通知";
	private static final String PNOTE_CHANNEL_DESCRIPTION = "プッシュ配信のお知らせです。";

	/**
	 * Set after the first initializeChannel call even on versions below Android 8, so older
	 * devices also skip later calls.
	 */
	protected static volatile boolean isInitializeChannel = false;

	private static Context getContext()
	{
		return UnityPlayer.currentActivity;
	}

	/**
	 * Android 8用の通知設定をする
	 */
	private static void createChannel(Context context, String id_channel, String name_channel, String description_channel, String sound_name)
	{

		int importance = NotificationManager.IMPORTANCE_HIGH;
		NotificationChannel channel = new NotificationChannel(id_channel, name_channel, importance);
		channel.setDescription(description_channel);

		if (sound_name != null) {
			String resource_name = sound_name;
			// Strips the extension so the name matches a raw resource: "chime.ogg" gives "chime",
			// and a name without a dot is used unchanged.
			int idx = resource_name.lastIndexOf(".");
			if (idx != -1) {
				// 拡張子以外の文字列(=資源ID)を得る
				resource_name = sound_name.substring(0, idx);
			}
			Resources res = context.getResources();
			int res_id = res.getIdentifier(resource_name, "raw", context.getPackageName());
			// getIdentifier returns 0 when no raw resource matches, and then the channel keeps the
			// system default sound.
			if (res_id != 0) {
				Uri sound = Uri.parse("android.resource://" + context.getPackageName() + "/" + res_id);
				AudioAttributes as_notification = new AudioAttributes.Builder()
						.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
						.setUsage(AudioAttributes.USAGE_NOTIFICATION)
						.build();
				channel.setSound(sound, as_notification);
			}
		}

		NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
		if (notificationManager != null) {
			notificationManager.createNotificationChannel(channel);
		}
	}

	/**
	 * Android 8用の通知設定をする
	 */
	public static void initializeChannel()
	{
		if (isInitializeChannel) {
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Context context = getContext();

			// 文字列リソースからチャンネル名と説明を取得する
			String channel_name = PNOTE_CHANNEL_NAME;
			int res_id = context.getResources().getIdentifier("pnote_channel_name", "string", context.getPackageName());
			if (res_id != 0) {
				channel_name = context.getResources().getString(res_id);
			}
			String channel_description = PNOTE_CHANNEL_DESCRIPTION;
			res_id = context.getResources().getIdentifier("pnote_channel_description", "string", context.getPackageName());
			if (res_id != 0) {
				channel_description = context.getResources().getString(res_id);
			}
			// Passes null for the sound, so this channel uses the default notification sound.
			createChannel(context, PNOTE_CHANNEL_ID, channel_name, channel_description, null);
		}

		isInitializeChannel = true;
	}
}
