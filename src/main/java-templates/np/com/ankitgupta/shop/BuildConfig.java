package np.com.ankitgupta.shop;

/**
 * Build-time constants for the Billwise wrapper.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.example.billwise";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "billwise";
    public static final String APP_KEY = "billwise";
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.0.2";
    public static final boolean DEBUG = false;
    public static final String UPDATE_URL = "${update.url}";
}
