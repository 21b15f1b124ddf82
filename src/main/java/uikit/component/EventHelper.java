/*
 * Posts int codes on the default EventBus as android.os.Message objects whose what holds the code,
 * and guards register and unregister with isRegistered so a repeated call does nothing.
 */
package uikit.component;

import android.os.Message;

import de.greenrobot.event.EventBus;

public class EventHelper {

    public static void post(int what) {
        Message msg = new Message();
        msg.what = what;
        EventBus.getDefault().post(msg);
    }

    public static void register(Object subscriber) {
        if (!EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().register(subscriber);
        }
    }

    public static void unRegister(Object subscriber) {
        if (EventBus.getDefault().isRegistered(subscriber)) {
            EventBus.getDefault().unregister(subscriber);
        }
    }
}
