package bootstrap.appContainer;

import android.app.Application;
import android.content.Context;

/**
 * The application. It keeps the app context for the statics that have none of their own.
 */
public class App extends Application {

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }
}
