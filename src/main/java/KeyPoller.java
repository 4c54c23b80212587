import java.util.Vector;

/**
 * The shell: the loop that steps the splash, the loading of the language texts, the menus and the
 * running game, and all the menus share: images, settings, texts and the saved record. Screen
 * states: 0 splash, 1 loading the texts, 2 menus, 3 game. Key numbers: '0' to '9' are 1 to 10,
 * 13 and 14 the right and left soft keys, 15 releases every key, and 16 to 20 are FIRE, UP, DOWN,
 * LEFT and RIGHT.
 */
public abstract class KeyPoller implements Runnable {

    static boolean running = true;
    static KeyPoller mainInstance;
    static InputHandler currentGame;
    static int screenWidth;
    static int screenHeight;
    /**
     * Image slots; an empty slot reads as 0 wide and 0 high.
     */
    static Picture[] images = new Picture[48];
    static String[] texts;
    static String[] languageCodes;
    static int languageCount;
    static byte languageIndex;
    static int languageSelected;
    // Setting 1 is the volume, 0 (off) to 3; setting 2 is 0 for music, 1 for effects.
    static byte[] settings = new byte[6];
    static int savedVolume;
    // 0x400 is set once any key has been pressed.
    static int keyBits;
    // One bit per key number pressed and not handled yet; clearing it drops those presses.
    static int pressedKeys;
    /**
     * One bit per key number released since the last step.
     */
    private static int releasedKeys;
    /**
     * Filled by the event thread and emptied by the loop thread, always under its own lock.
     */
    private static final Vector rawKeys = new Vector();
    static int loadProgress;
    static String moreGamesLink;
    static String regionLink;
    static String[] upsellLinks;
    static String[] upsellTexts;
    static boolean isDemo;

    int screenState;
    Menu titleMenu;
    Menu gameMenu;
    Menu activeMenu;
    private boolean firstStart;

    KeyPoller() {
        mainInstance = this;
    }

    protected abstract boolean initialize();

    /**
     * Gets every raw key code before it is mapped; false drops the key.
     */
    protected abstract boolean handleKeyPress(int keyCode, int action);

    public abstract void handleCommand(MenuItem item, Menu menu);

    protected abstract void paintItem(Menu menu, MenuItem item, int y);

    public abstract void paintSoftKeys(boolean moreBelow, boolean moreAbove, boolean moreLeft, boolean moreRight);

    protected abstract Menu createMainMenu();

    protected abstract void readRecord(int record, RecordData data);

    protected abstract void writeRecord(int record, RecordData data);

    protected abstract void loadTexts(DataReader reader);

    protected abstract void onLanguageChanged();

    protected abstract void loadLevelData(DataReader reader);

    protected abstract void paintMenuBackground(Menu menu);

    protected abstract void paintWaitScreen();

    protected abstract void paintLoadingScreen(Painter painter);

    protected abstract InputHandler createGame();

    protected abstract void paintSplash();

    public void run() {
        screenWidth = PlatformMIDlet.mainScreen.getWidth();
        screenHeight = PlatformMIDlet.mainScreen.getHeight();
        Platform.initFonts();
        DataReader reader = Platform.openResourceStream("/lang");
        // The language codes come first, because readProperties and the language menu index by
        // them.
        languageCodes = readStrings(null, reader);
        reader.close();
        languageCount = languageCodes.length;
        resetData();
        byte[] record = Platform.readRecord(0);
        // A missing record 0 marks a first start, and readRecord then gets null.
        firstStart = record == null;
        readRecord(0, firstStart ? null : new RecordData(record));
        readProperties();
        reader = Platform.openResourceStream("/data");
        loadLevelData(reader);
        reader.close();
        Sprites.loadPackedImage(10, 4);
        Sprites.loadPackedImage(5, 42);
        Sprites.loadPackedImage(6, 43);
        Sprites.loadPackedImage(8, 44);
        // initialize runs once the record, the properties, the level data and the packed images
        // are loaded.
        initialize();
        int tick = 0;
        while (running) {
            long start = Platform.currentTime();
            step(tick++);
            // A running game paces and shows its own frames in pollFrame.
            if (screenState != 3 || activeMenu != null) {
                Platform.flushPending();
                // Sleeps what is left of 50 ms from the start of the step, for about 20 steps a
                // second.
                Platform.sleepMillis(50 - (int) (Platform.currentTime() - start));
            }
        }
    }

    private void step(int tick) {
        switch (screenState) {
            case 0:
                if (splashStep(tick)) {
                    screenState = 1;
                } else {
                    paintSplash();
                }
                break;
            case 1:
                reloadLanguage();
                paintWaitScreen();
                Platform.flushPending();
                screenState = 2;
                // On a first start with several languages, the language menu comes first and
                // brings the loop back here once a language is chosen.
                if (firstStart && languageCount > 1 && languageSelected == 0) {
                    showMenu(createLanguageMenu());
                    break;
                }
                // The language chosen on a first start is saved at once, so its menu comes once.
                if (languageSelected != 0) {
                    saveRecord(0);
                }
                if (titleMenu == null) {
                    titleMenu = createMainMenu();
                }
                showMenu(buildStartMenu());
                break;
            case 2:
                handleKeys();
                // A key may have started a game or left the menus, so the menu is painted only
                // while the state is still 2.
                if (screenState == 2) {
                    paintMenuBackground(activeMenu);
                    paintMenu(activeMenu);
                }
                break;
            case 3:
                handleKeys();
                // A key that ended the game leaves nothing to paint or step.
                if (screenState != 3) {
                    break;
                }
                if (activeMenu != null) {
                    paintMenuBackground(activeMenu);
                    paintMenu(activeMenu);
                } else if (currentGame.pollFrame()) {
                    // When pollFrame returns true, the game ends and the loop returns to the
                    // menus.
                    showScreenLater();
                } else {
                    currentGame.advance();
                }
                break;
            default:
                break;
        }
    }

    private Menu createLanguageMenu() {
        Menu menu = createListMenu();
        menu.flags |= 2048;
        menu.titleIndex = 19;
        for (int index = 0; index < languageCount; index++) {
            // The first text of each language file is that language's own name.
            DataReader reader = Platform.openResourceStream("/txt_" + languageCodes[index]);
            MenuItem item = makeButton(readStrings(null, reader)[0]);
            reader.close();
            // The item id is the index into languageCodes. It is a byte, so at most 128 languages
            // fit.
            item.id = (byte) index;
            menu.add(item);
        }
        menu.layout();
        return menu;
    }

    /**
     * Links and the demo mark come from the application properties; a missing property leaves
     * its link out.
     */
    private static void readProperties() {
        moreGamesLink = Platform.getAppProperty("Link-More-Games");
        regionLink = Platform.getAppProperty("Link-Region");
        // Only the exact value true marks a demo.
        isDemo = "true".equals(Platform.getAppProperty("Demo"));
        upsellLinks = new String[languageCount];
        upsellTexts = new String[languageCount];
        for (int index = 0; index < languageCount; index++) {
            upsellLinks[index] = Platform.getAppProperty("Link-Upsell-" + languageCodes[index]);
            String text = Platform.getAppProperty("Text-Upsell-" + languageCodes[index]);
            // A missing upsell text becomes empty; its link stays null.
            upsellTexts[index] = text == null ? "" : text;
        }
    }

    final void keyPressed(int keyCode, int key) {
        // This is set before the splash check, so a key on the splash still counts.
        keyBits |= 0x400;
        // On the splash a key only passes the loading bar.
        if (screenState == 0) {
            return;
        }
        synchronized (rawKeys) {
            // The raw code and the mapped key wait for handleKeys on the loop thread.
            rawKeys.addElement(new int[] {keyCode, key});
        }
    }

    final void keyReleased(int key) {
        synchronized (rawKeys) {
            // handleKeys passes on only keys 1 to 20, so the bit of key 0 is ignored.
            releasedKeys |= 1 << key;
        }
    }

    /**
     * Raw keys go to handleKeyPress first; the keys it lets through are handled one at a time, so
     * a handler that clears pressedKeys drops the presses still waiting.
     */
    private void handleKeys() {
        int released;
        synchronized (rawKeys) {
            for (int index = 0; index < rawKeys.size(); index++) {
                int[] event = (int[]) rawKeys.elementAt(index);
                // handleKeyPress sees every raw code, mapped or not; key 0 never sets a pressed
                // bit.
                if (handleKeyPress(event[0], 2) && event[1] > 0) {
                    pressedKeys |= 1 << event[1];
                }
            }
            rawKeys.removeAllElements();
            released = releasedKeys;
            releasedKeys = 0;
        }
        // pressedKeys is read again each round, so a handler that clears or sets bits changes what
        // follows.
        while (pressedKeys != 0) {
            int key = 1;
            // Keys are handled lowest number first; bit 0 is never set here.
            while ((pressedKeys & (1 << key)) == 0) {
                key++;
            }
            pressedKeys &= ~(1 << key);
            handleKey(key);
        }
        // Releases reach only a running game, after this step's presses.
        for (int key = 1; currentGame != null && key <= 20; key++) {
            if ((released & (1 << key)) != 0) {
                currentGame.clearKey(key);
            }
        }
    }

    /**
     * In a running game without a menu, the right soft key and key 15 release every key and open
     * the game menu; other keys go to the game.
     */
    private void handleKey(int key) {
        Menu menu = getCurrentMenu();
        if (screenState == 3 && menu == null) {
            if (key == 13 || key == 15) {
                // Key 15 releases every key in the game before the game menu opens.
                currentGame.applyKey(15);
                showMenu(gameMenu);
                return;
            }
            currentGame.applyKey(key);
            return;
        }
        if (menu != null) {
            onMenuKey(menu, key);
        }
    }

    /**
     * By default the splash ends on the first step.
     */
    protected boolean splashStep(int tick) {
        return true;
    }

    /**
     * Asks whether to play with sound; both answers go on to the title menu, and handleCommand
     * sets the volume from the item id, 1 for yes and 0 for no.
     */
    protected Menu buildStartMenu() {
        Menu menu = buildYesNoMenu(makeLinkButton(9, titleMenu), null, texts[20]);
        menu.flags |= 4096;
        menu.okItem.id = 1;
        menu.backItem = makeLinkButton(10, titleMenu);
        return menu;
    }

    protected Menu getCurrentMenu() {
        return activeMenu;
    }

    public void showMenu(Menu menu) {
        activeMenu = menu;
    }

    /**
     * Closes the menu over a running game, which then goes on; a game that was just abandoned
     * ends at once instead, without another frame.
     */
    public final void closeMenu() {
        showMenu(null);
        if (currentGame != null) {
            if (InputHandler.outcome != 0) {
                showScreenLater();
                return;
            }
            currentGame.reset();
        }
    }

    /**
     * Up and down move the selection, or scroll a menu without selectable items; left and right
     * step an option; select chooses okItem or the selected item, and the right soft key
     * backItem.
     */
    protected void onMenuKey(Menu menu, int key) {
        MenuItem item = menu.selectedItem;
        switch (key) {
            // Digit keys map to their digit plus one, so 3, 9, 5, 7 and 6 are '2', '8', '4', '6'
            // and '5': up, down, left, right and select.
            case 3:
            case 17:
                moveSelection(menu, -1);
                break;
            case 9:
            case 18:
                moveSelection(menu, 1);
                break;
            case 5:
            case 19:
                stepOption(menu, item, -1);
                break;
            case 7:
            case 20:
                stepOption(menu, item, 1);
                break;
            case 6:
            case 14:
            case 16:
                if (menu.okItem != null) {
                    choose(menu, menu.okItem);
                } else if (item != null) {
                    // Without okItem, select steps the item once before choosing it, so an option
                    // cycles on select.
                    item.cycle(1);
                    choose(menu, item);
                }
                break;
            case 13:
                if (menu.backItem != null) {
                    choose(menu, menu.backItem);
                }
                break;
            default:
                break;
        }
    }

    private void stepOption(Menu menu, MenuItem item, int step) {
        // Only items with a label index step; the others ignore left and right.
        if (item != null && item.labelIndex >= 0) {
            item.cycle(step);
            choose(menu, item);
        }
    }

    private void choose(Menu menu, MenuItem item) {
        // The target shows before the handler runs, so the handler may show another menu instead.
        if (item.target != null) {
            showMenu(item.target);
        }
        menu.listener.handleCommand(item, menu);
    }

    private static void moveSelection(Menu menu, int step) {
        int size = menu.items.size();
        int index = menu.items.indexOf(menu.selectedItem);
        if (index < 0) {
            // Without a selected item the menu scrolls, stopping where its last item shows.
            if (step < 0 ? menu.firstVisible > 0 : !fits(menu, menu.firstVisible, size)) {
                menu.firstVisible += step;
            }
            return;
        }
        // Skips items that can't be selected. At either end the selection stays; it does not wrap.
        for (int next = index + step; next >= 0 && next < size; next += step) {
            MenuItem item = (MenuItem) menu.items.elementAt(next);
            if (item.selectable) {
                menu.selectedItem = item;
                // The view follows the selection: up to it, or down until it fits.
                if (next < menu.firstVisible) {
                    menu.firstVisible = next;
                }
                while (!fits(menu, menu.firstVisible, next + 1)) {
                    menu.firstVisible++;
                }
                return;
            }
        }
    }

    /**
     * Whether items first to end - 1 fit in the menu height.
     */
    private static boolean fits(Menu menu, int first, int end) {
        int used = 0;
        for (int index = first; index < end; index++) {
            MenuItem item = (MenuItem) menu.items.elementAt(index);
            // The gap counts after every item, the last one too.
            used += item.getHeight() + item.gap;
        }
        return used <= menu.height;
    }

    /**
     * Paints the items that fit from firstVisible, then the scroll arrows and the soft keys:
     * okItem at the bottom left, backItem at the bottom right.
     */
    protected void paintMenu(Menu menu) {
        Painter painter = Platform.getPainter();
        // A clipped menu paints only the items before visibleCount and shows no more-below arrow.
        int end = menu.clipped ? menu.visibleCount : menu.items.size();
        int y = menu.top;
        int index = menu.firstVisible;
        for (; index < end; index++) {
            MenuItem item = (MenuItem) menu.items.elementAt(index);
            // Stops at the first item that would pass the bottom; index is then the first item not
            // shown.
            if (y + item.getHeight() > menu.top + menu.height) {
                break;
            }
            item.menu = menu;
            paintItem(menu, item, y);
            y += item.getHeight() + item.gap;
        }
        // The full clip is set again so the soft keys at the screen bottom are drawn in full.
        painter.setClip(0, 0, screenWidth, screenHeight);
        paintSoftKeys(!menu.clipped && index < menu.items.size(), menu.firstVisible > 0, false, false);
        // 36 and 40 match Graphics BOTTOM | LEFT and BOTTOM | RIGHT.
        paintSoftKey(painter, menu.okItem, 1, 36);
        paintSoftKey(painter, menu.backItem, screenWidth - 1, 40);
    }

    private static void paintSoftKey(Painter painter, MenuItem item, int x, int anchor) {
        if (item == null) {
            return;
        }
        if (item.picture != null) {
            painter.drawImage(item.picture, x, screenHeight - 1, anchor);
        } else {
            TextRenderer.drawString(MenuItem.FONT, item.getText(), x, screenHeight - 1, anchor);
        }
    }

    protected final Menu buildConfirmMenu(MenuItem okItem, Menu backMenu, String text) {
        Menu menu = createTextMenu();
        menu.addText(text);
        menu.okItem = okItem;
        if (backMenu != null) {
            menu.backItem = makeLinkButton(5, backMenu);
        }
        menu.layout();
        return menu;
    }

    protected final Menu buildYesNoMenu(MenuItem yesItem, Menu noMenu, String question) {
        return buildConfirmMenu(yesItem, noMenu, question);
    }

    protected final Menu buildLinkMenu(String text, MenuItem linkItem, MenuItem backItem) {
        Menu menu = createTextMenu();
        menu.addText(text);
        menu.okItem = linkItem;
        menu.backItem = backItem;
        menu.layout();
        return menu;
    }

    /**
     * Opens the link on the phone; the MIDlet ends.
     */
    protected final void openLink(String link) {
        Platform.openUrl(link);
    }

    static Menu createTextMenu() {
        // On a 176 x 208 screen this gives 146 wide and 118 high, from y 60 down to 30 above the
        // bottom.
        Menu menu = new Menu(screenWidth - 30, Blitter.availableHeight(60, 30));
        menu.top = 60;
        menu.flags = 0x8;
        return menu;
    }

    static Menu createListMenu() {
        // On a 176 x 208 screen this gives 116 wide and 78 high, from y 100 down.
        Menu menu = new Menu(screenWidth - 60, Blitter.availableHeight(100, 30));
        menu.top = 100;
        menu.flags = 0x20;
        return menu;
    }

    static MenuItem makeButton(String text) {
        return new MenuItem(text);
    }

    static MenuItem makeTextButton(int index, String[] table) {
        return new MenuItem(table, index);
    }

    /**
     * A button that shows the target menu when chosen.
     */
    static MenuItem makeLinkButton(int index, Menu target) {
        MenuItem item = new MenuItem(texts, index);
        item.target = target;
        return item;
    }

    static MenuItem makeMultiLineButton(String[] lines) {
        return new MenuItem(lines);
    }

    /**
     * Defaults before the saved record is read: medium volume, music, the first language.
     */
    protected void resetData() {
        settings[1] = 2;
        settings[2] = 0;
        languageIndex = 0;
    }

    static int readSetting(int index) {
        return settings[index];
    }

    /**
     * Turning the volume off keeps the volume it had in savedVolume.
     */
    static void setOption(int index, int value) {
        // Only a change from a nonzero volume to 0 saves it, so a second 0 keeps the earlier
        // value.
        if (index == 1 && value == 0 && settings[1] > 0) {
            savedVolume = settings[1];
        }
        settings[index] = (byte) value;
        // Every change is applied at once, so a volume of 0 stops the sound right away.
        mainInstance.applySettings();
    }

    /**
     * A volume of 0 silences a sound that is still playing.
     */
    protected final void applySettings() {
        if (readSetting(1) == 0) {
            Scheduler.stop();
        }
    }

    protected final void saveRecord(int record) {
        RecordData data = new RecordData();
        writeRecord(record, data);
        byte[] bytes = data.toByteArray();
        Platform.writeRecord(record, bytes, bytes.length);
    }

    /**
     * Loads the texts of the current language into texts, and the shell's labels through
     * loadTexts.
     */
    static void reloadLanguage() {
        DataReader reader = Platform.openResourceStream("/txt_" + languageCodes[languageIndex]);
        // loadTexts goes on reading the same stream after the strings, so it must come after them.
        texts = readStrings(texts, reader);
        mainInstance.loadTexts(reader);
        reader.close();
        // Runs after the stream is closed, with the new texts already in place.
        mainInstance.onLanguageChanged();
    }

    /**
     * Reads a short count and that many strings; an array of that length is filled in place, so
     * whatever holds it sees the new strings.
     */
    static String[] readStrings(String[] strings, DataReader reader) {
        int count = reader.readShort();
        if (strings == null || strings.length != count) {
            // A count of 0 gives an empty array.
            strings = new String[count];
        }
        for (int index = 0; index < count; index++) {
            strings[index] = reader.readUTF();
        }
        return strings;
    }

    /**
     * Shows the loading screen, then creates and starts the game of InputHandler.currentLevel.
     */
    protected final void beginLevel() {
        activeMenu = null;
        // The outcome is cleared before the game exists, so closeMenu does not end the new game.
        InputHandler.clearOutcome();
        Sprites.releaseImages();
        Sprites.releaseSprites();
        // The loading screen is painted and shown before createGame, so it stays up while the
        // level loads.
        paintLoadingScreen(Platform.getPainter());
        Platform.flushPending();
        currentGame = createGame();
        // The game is reset before the loop starts stepping it in state 3.
        currentGame.reset();
        screenState = 3;
    }

    /**
     * Ends the running game, if any, and returns to the menus.
     */
    protected void showScreenLater() {
        if (currentGame != null) {
            // onPause runs before the game is dropped.
            currentGame.onPause();
            currentGame = null;
        }
        activeMenu = null;
        screenState = 2;
    }

    static void setImage(int slot, Picture picture) {
        images[slot] = picture;
    }

    static Picture getImage(int slot) {
        return images[slot];
    }

    static int imageWidth(int slot) {
        return images[slot] == null ? 0 : images[slot].image.getWidth();
    }

    static int imageHeight(int slot) {
        return images[slot] == null ? 0 : images[slot].image.getHeight();
    }
}
