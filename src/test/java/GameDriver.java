import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.util.ExtendedRecordListener;
import org.microemu.util.RecordStoreImpl;

/**
 * Starts the MIDlet in MicroEmulator without a window, as the start command does, sends keys to
 * the running canvas and reads the game's state. Record stores are files under a temporary home,
 * so a second start sees what the first one wrote.
 */
public class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static File home;

    /** Starts with no record stores, as a newly installed game does. */
    public static void freshStores() throws Exception {
        if (home == null) {
            home = File.createTempFile("percentquiz", "");
            home.delete();
            System.setProperty("user.home", home.getPath());
        }
        File[] suites = new File(home, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; j++) {
                stores[j].delete();
            }
        }
    }

    /** Starts the MIDlet with the given JAD and waits until the first frames have run. */
    public static GameScreen start(String jad) throws Exception {
        if (GameScreen.instance != null) {
            GameScreen.instance.setPendingEvent(3);
            Thread.sleep(200);
        }
        // each start on a phone is a new VM: the app properties are read afresh
        PowerOf10MIDlet.instance = null;
        GameScreen.instance = null;
        AppConfig.demoEnabled = false;
        AppConfig.upsellEnabled = false;
        AppConfig.demoDuration = 0;
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320", "--appclassloader", "system",
                "--propertiesjad", new File(jad).getAbsolutePath(), "PowerOf10MIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (GameScreen.instance == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return GameScreen.instance;
    }

    /** Presses and releases a key, holding it for a few frames. */
    public static void press(int key) throws Exception {
        GameScreen.instance.keyPressed(key);
        Thread.sleep(120);
        GameScreen.instance.keyReleased(key);
        Thread.sleep(120);
    }

    /** From now on every record store write of the running MIDlet fails, as on a full phone. */
    public static void failWrites() {
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        final RecordStoreManager stores = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager(new RecordStoreManager() {
            public String getName() { return stores.getName(); }
            public void deleteRecordStore(String name) throws RecordStoreException { throw new RecordStoreException("full"); }
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
                if (create) {
                    throw new RecordStoreException("full");
                }
                return stores.openRecordStore(name, false);
            }
            public String[] listRecordStores() { return stores.listRecordStores(); }
            public void saveChanges(RecordStoreImpl store) throws RecordStoreException { throw new RecordStoreException("full"); }
            public int getSizeAvailable(RecordStoreImpl store) { return 0; }
            public void init(MicroEmulator emulator) { stores.init(emulator); }
            public void deleteStores() { }
            public void setRecordListener(ExtendedRecordListener listener) { stores.setRecordListener(listener); }
            public void fireRecordStoreListener(int type, String name) { stores.fireRecordStoreListener(type, name); }
        });
    }

    public static boolean destroyed() throws Exception {
        Field f = SpriteGameCanvas.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        return f.getBoolean(GameScreen.instance);
    }

    /** A short press: the key is down for one frame. */
    public static void tap(int key) throws Exception {
        GameScreen.instance.keyPressed(key);
        Thread.sleep(5);
        GameScreen.instance.keyReleased(key);
        Thread.sleep(150);
    }

    public static void setField(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(GameScreen.instance, value);
    }

    /** Holds the key down until values[index] reaches at least the value. */
    public static void holdUntil(int key, int[] values, int index, int value) throws Exception {
        GameScreen.instance.keyPressed(key);
        long end = System.currentTimeMillis() + 20000;
        while (values[index] < value && System.currentTimeMillis() < end) {
            Thread.sleep(2);
        }
        GameScreen.instance.keyReleased(key);
        Thread.sleep(200);
    }

    /** A first start through the language menu and the welcome box to the main menu. */
    public static void firstStartToMenu(String jad) throws Exception {
        freshStores();
        start(jad);
        if (!waitFor("mode", 3, 20000)) {
            throw new AssertionError("no language menu");
        }
        press(FIRE);
        waitFor("mode", 27, 3000);
        press(FIRE);
        if (!waitFor("mode", 0, 3000)) {
            throw new AssertionError("no main menu");
        }
    }

    public static int intField(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    public static Object field(String name) throws Exception {
        Class c = GameScreen.class;
        while (!hasField(c, name)) {
            c = c.getSuperclass();
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(GameScreen.instance);
    }

    private static boolean hasField(Class c, String name) {
        try {
            c.getDeclaredField(name);
            return true;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    /** Waits until the in-game message box starts with the first line of the text; false on time-out. */
    public static boolean messageShows(String text, long millis) throws Exception {
        Field lines = Dialog.class.getDeclaredField("lines");
        lines.setAccessible(true);
        long end = System.currentTimeMillis() + millis;
        do {
            if (text.startsWith(((String[]) lines.get(field("messageBox")))[0].trim())) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** Paints one frame over a magenta screen; true when no pixel of it is left. */
    public static boolean framePaintsEveryPixel() {
        Image screen = Image.createImage(240, 320);
        Graphics g = screen.getGraphics();
        g.setColor(0xFF00FF);
        g.fillRect(0, 0, 240, 320);
        GameScreen.instance.paintScene(g);
        int[] pixels = new int[240 * 320];
        screen.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) == 0xFF00FF) {
                return false;
            }
        }
        return true;
    }

    /** Paints one frame and returns the colour of one of its pixels. */
    public static int paintedPixel(int x, int y) {
        Image screen = Image.createImage(240, 320);
        GameScreen.instance.paintScene(screen.getGraphics());
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    /**
     * Waits until the named int field of the game has the value, then a little longer so that a
     * box that opens there has opened; false on time-out.
     */
    public static boolean waitFor(String name, int value, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (intField(name) == value) {
                Thread.sleep(500);
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
