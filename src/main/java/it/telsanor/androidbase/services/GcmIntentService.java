package it.telsanor.androidbase.services;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import it.telsanor.androidbase.MainActivity;
import it.telsanor.androidbase.PageActivity;
import it.telsanor.androidbase.R;
import it.telsanor.androidbase.TelsaNorService;
import it.telsanor.androidbase.receiver.GcmBroadcastReceiver;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
	public static final int NOTIFICATION_ID = 1;
	NotificationCompat.Builder builder;

	public static final String TAG = "TelsaNor";

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Only regular GCM messages are handled; other message types are ignored.
		if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
				.equals(messageType)) { // isEmpty() has effect of unparcelling Bundle
			sendNotification(extras);
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	// Put the message into a notification and post it.
	private void sendNotification(Bundle extras) {

		// Both the message and the "page" extra come from the GCM payload.
		String messaggio = extras.getString("message");
		String titolo = getString(R.string.app_name);

		Intent resultIntent = new Intent(this, PageActivity.class);
		resultIntent.putExtra("TOHOME", true);
		try {
			// The page id is the part after the first "$". For example, "home$42" becomes
			// "home##42", splits into ["home","42"] and gives "42".
			String pagid = extras.getString("page").replace("$", "##").split("##")[1];
			resultIntent.putExtra("page", TelsaNorService.getInstance(getApplicationContext()).getPage(pagid).toString());
		} catch (Exception e) {
			// No page extra, no "$" in it, or no such page: the notification opens the app's start.
			resultIntent = new Intent(this, MainActivity.class);
		}
		// NEW_TASK is required to start an activity from a service context. CLEAR_TOP reuses a
		// PageActivity already in the task.
		resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// FLAG_UPDATE_CURRENT with the fixed request code 97 replaces the extras, so any pending
		// tap opens the latest page.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 97, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.setBigContentTitle(titolo);
		bigTextStyle.bigText(messaggio);

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				getApplicationContext())
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(titolo).setContentText(messaggio)
				.setContentIntent(pendingIntent)
				.setSound(soundUri);

		mBuilder.setStyle(bigTextStyle);
		mBuilder.setAutoCancel(true);

		// The fixed id 0 means each new message replaces the previous notification.
		mNotificationManager.notify(0, mBuilder.build());
	}

}
