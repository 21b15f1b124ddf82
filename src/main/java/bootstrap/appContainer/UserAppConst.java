package bootstrap.appContainer;

public class UserAppConst {

    /**
     * Name of the SharedPreferences file that holds the user's data.
     */
    public static final String USER_DATA = "user_data";
}
