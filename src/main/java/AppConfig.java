/*
 * Reads application properties through the running MIDlet to switch the demo and upsell modes on
 * and fetch their URLs. loadConfig needs PowerOf10MIDlet.instance set first, since readProperty
 * goes through it.
 */
import javax.microedition.midlet.MIDlet;

public final class AppConfig {
    public static int textBuy = 186;
    public static int textPlayDemo = 188;
    public static int textMoreGames = 189;
    public static int textDemoTimer = 191;
    public static int textDemoVersion = 192;
    public static int textDemoOver = 195;
    public static int textDemoOverInfo = 196;
    public static int textBuyCaption = 197;

    public static boolean demoEnabled = false;
    public static boolean upsellEnabled = false;
    public static int demoDuration;
    public static String demoUrl = "";
    public static String upsellUrl = "";

    public static void loadConfig() {
        String wapType = readProperty("Glu-Wap-Type");
        // Only wap type 2 reads anything; any other value leaves both modes off and both URLs
        // empty.
        if (wapType.equals("2")) {
            demoUrl = readProperty("Glu-Demo-URL");
            upsellUrl = readProperty("Glu-Upsell-URL");
            if (demoUrl.length() > 0 && readProperty("Glu-Demo-Enabled").equals("true")) {
                demoEnabled = true;
                String duration = readProperty("ms-demoDuration");
                // An absent duration leaves demoDuration at 0, a zero or negative one becomes 60,
                // and non-numeric text makes parseInt throw.
                if (duration.length() > 0) {
                    demoDuration = Integer.parseInt(duration);
                    if (demoDuration <= 0) demoDuration = 60;
                }
            }
            if(upsellUrl.length() > 0 && readProperty("Glu-Upsell-Enabled").equals("true")){
                upsellEnabled = true;
            }
        }
    }

    public static String readProperty(String key) {
        String prop = ((MIDlet)PowerOf10MIDlet.instance).getAppProperty(key);
        // Missing keys read as empty, so callers can compare and measure the result without null
        // checks.
        return prop == null ? "" : prop.trim();
    }
}
