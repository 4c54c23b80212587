import javax.microedition.lcdui.Canvas;

import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless host, in this JVM, and presses its keys the way
 * the host does. Each test class runs in its own JVM, so each starts from a fresh phone with an
 * empty record store.
 */
final class Phone {

    /**
     * Key codes as the host sends them: negative for soft and navigation keys, character codes for
     * digits.
     */
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;

    private Phone() {
    }

    static void start(String... extra) {
        String[] args = new String[extra.length + 2];
        // The system class loader makes the MIDlet share its classes with this test, so the
        // statics the tests read are the game's own.
        args[0] = "--usesystemclassloader";
        System.arraycopy(extra, 0, args, 1, extra.length);
        // The MIDlet class name must come after every option.
        args[args.length - 1] = "PlatformMIDlet";
        Headless.main(args);
        waitFor(() -> KeyPoller.mainInstance != null && KeyPoller.mainInstance.screenState == 0);
    }

    /**
     * Starts and goes past the splash and the language menu, choosing English, to the menu that
     * comes next.
     */
    static void pastLanguageMenu(String... extra) {
        start(extra);
        // 4500 ms covers the splash and loading bar before a press is taken.
        sleep(4500);
        press(FIRE);
        waitFor(() -> KeyPoller.mainInstance.activeMenu != null);
        sleep(600);
        // This press chooses English, the first item of the language menu.
        press(FIRE);
        waitFor(() -> KeyPoller.mainInstance.titleMenu != null && menu() != null);
        sleep(600);
    }

    /**
     * Starts, chooses English and answers yes to the sound question.
     */
    static void toTitleMenu(String... extra) {
        pastLanguageMenu(extra);
        press(FIRE);
        waitFor(() -> menu() == KeyPoller.mainInstance.titleMenu);
        sleep(600);
    }

    /**
     * Moves the selection of the current menu down to the item with that text and selects it.
     */
    static void choose(String text) {
        Menu menu = menu();
        int target = -1;
        // With duplicate texts the last match wins; no match fails the test.
        for (int index = 0; index < menu.items.size(); index++) {
            if (text.equals(((MenuItem) menu.items.elementAt(index)).getText())) {
                target = index;
            }
        }
        if (target < 0) {
            throw new AssertionError("no item " + text);
        }
        // Steps one item per press, so a menu that skipped items would loop until waitFor-free
        // timeout never comes; keep items selectable.
        while (menu.items.indexOf(menu.selectedItem) != target) {
            press(menu.items.indexOf(menu.selectedItem) < target ? DOWN : UP);
        }
        press(FIRE);
        sleep(600);
    }

    /**
     * From the title menu, opens the grid of the level's tier (through the tier menu once 16
     * levels are unlocked), puts the cursor on the level and selects it.
     */
    static void startLevel(int level) {
        choose(KeyPoller.texts[42]);
        if (menu().titleIndex == 42) {
            // Tiers cover levels 0-15, 16-31 and 32 up.
            choose(Sprites.labels[0][level < 16 ? 0 : level < 32 ? 1 : 2]);
        }
        // Example: level 20 is cell 4 of four columns, row 1 column 0; level 35 is cell 3 of three
        // columns, row 1 column 0.
        int cell = level - (level < 16 ? 0 : level < 32 ? 16 : 32);
        int columns = level < 32 ? 4 : 3;
        set(Sprites.class, KeyPoller.mainInstance, "cursorRow", new Integer(cell / columns));
        set(Sprites.class, KeyPoller.mainInstance, "cursorColumn", new Integer(cell % columns));
        press(FIRE);
        waitFor(() -> KeyPoller.currentGame != null && Level.instance != null);
    }

    /**
     * Holds a key down for a while.
     */
    static void hold(int keyCode, long millis) {
        PlatformMIDlet.mainScreen.keyPressed(keyCode);
        sleep(millis);
        PlatformMIDlet.mainScreen.keyReleased(keyCode);
        // Same pause after release as press, so the next key is seen apart.
        sleep(150);
    }

    /**
     * Pages through the intro text of a running level until it closes.
     */
    static void closeIntro() {
        waitFor(() -> Level.instance != null && KeyPoller.currentGame != null);
        // 3200 ms lets the intro text come up before it takes fire presses.
        sleep(3200);
        // Twelve pages at most, so a stuck text mode ends in the waitFor timeout rather than
        // endless presses.
        for (int page = 0; page < 12 && ((Boolean) get(Level.class, null, "textMode")).booleanValue(); page++) {
            press(FIRE);
        }
        waitFor(() -> !((Boolean) get(Level.class, null, "textMode")).booleanValue());
    }

    /**
     * Breaks every brick of the running level at once; the level's own rules then end it.
     */
    static void breakAllBricks() {
        for (int index = 1; index <= Level.spriteCount; index++) {
            if (Sprite.sprites[index].kind < 10) {
                Sprite.sprites[index].state = 10;
            }
        }
    }

    /**
     * Reads a private field; owner is null for a static one. Reflection failures fail the test.
     */
    static Object get(Class type, Object owner, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void set(Class type, Object owner, String name, Object value) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            field.set(owner, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static Menu menu() {
        return KeyPoller.mainInstance.activeMenu;
    }

    /**
     * Presses and releases a key; menus take no keys while they slide, so callers wait 600 ms
     * after a menu changes.
     */
    static void press(int keyCode) {
        PlatformMIDlet.mainScreen.keyPressed(keyCode);
        sleep(120);
        PlatformMIDlet.mainScreen.keyReleased(keyCode);
        sleep(150);
    }

    static void pressNumber(int digit) {
        // Digit is expected in 0-9; KEY_NUM0 + digit is that key's character code.
        press(Canvas.KEY_NUM0 + digit);
    }

    static void waitFor(Condition condition) {
        // Fails after 20 s; otherwise checks again every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            sleep(20);
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrown unchecked so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    interface Condition {
        boolean holds();
    }
}
