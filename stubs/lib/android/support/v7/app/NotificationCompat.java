// Stand-in for the support library's android.support.v7.app.NotificationCompat (not served by Maven
// Central): only the Builder members Common calls, handed on to android.app.Notification.Builder.
package android.support.v7.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

	public static class Builder {
		// From API 26 a notification shows only when posted on a channel.
		private static final String CHANNEL_ID = "default";

		private final Notification.Builder builder;

		@SuppressWarnings("deprecation")
		public Builder(Context context) {
			// Unlike the support library's Builder(Context), which sets no channel, on API 26 and
			// up this stub creates a low-importance "default" channel named after the app label if
			// it is missing, and builds on that channel.
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				if (nm.getNotificationChannel(CHANNEL_ID) == null) {
					CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
					nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW));
				}
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Builder setTicker(CharSequence ticker) {
			builder.setTicker(ticker);
			return this;
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public Builder setWhen(long when) {
			builder.setWhen(when);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Notification build() {
			return builder.build();
		}
	}
}
