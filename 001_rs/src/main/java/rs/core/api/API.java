/*
 * Posts a notification through the system NotificationManager. The title's hash code is the
 * notification id, so a second call with the same title replaces the first one rather than adding
 * another.
 */
package rs.core.api;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import rs.core.Application;
import rs.core.R;

/**
 * What extensions call through Application.getAPI().
 */
public class API {
	/** Posts a notification with that title and text */
	@SuppressWarnings("deprecation")
	public void notify(String title, String text) {
		Application app = Application.getInstance();
		Notification.Builder n = new Notification.Builder(app);
		n.setSmallIcon(R.drawable.ic_menu_tray_icon);
		n.setContentTitle(title);
		n.setContentText(text);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).notify(title.hashCode(), n.getNotification());
	}
}
