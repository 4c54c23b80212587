/*
 * Builds and runs the game's menu screens on top of KeyPoller: the title, in-game, options, help,
 * awards, scores, level-select grid, result, splash and loading screens. handleCommand reacts to a
 * chosen item by comparing it with the button fields or testing the owning menu's flags, then
 * opens another menu, changes a setting, starts a level or exits; onMenuKey handles the grid
 * cursor and the awards keys. showMenu, switchMenu, paintMenu and endTransition run a slide
 * effect: items of the old menu are hidden one step per frame, then the new menu's items are
 * revealed. Player progress (unlocked level count, award progress, high scores, settings,
 * language) lives in static fields, is saved and loaded as record 0, and is updated in
 * showScreenLater after each level. loadLevelData parses a binary stream into static tables used
 * by Level and by the grid.
 */
import javax.microedition.lcdui.Graphics;

public final class Sprites extends KeyPoller {

    /**
     * Buttons are built once in createMainMenu, or on first need in fillMainMenu, buildStartMenu
     * and showDialog. handleCommand recognises a choice by comparing the selected item's reference
     * with these fields, so each field must keep pointing at the same instance that was added to a
     * menu.
     */
    private MenuItem difficultyButton;
    private MenuItem startButton;
    private MenuItem awardsButton;
    private MenuItem scoresButton;
    private MenuItem optionsButton;
    private MenuItem helpButton;
    private MenuItem aboutButton;
    private MenuItem exitButton;
    private MenuItem exitSoftButton;
    private MenuItem quitButton;
    private MenuItem levelsButton;
    private MenuItem continueButton;
    private MenuItem linkButton;
    private MenuItem resumeButton;
    private MenuItem quitGameButton;
    private MenuItem restartButton;
    private MenuItem quitYesButton;
    private MenuItem restartYesButton;
    private MenuItem exitYesButton;
    private MenuItem mainBackButton;
    private MenuItem gameBackButton;
    private Menu difficultyMenu;
    private Menu levelGridMenu;
    private MenuItem gridBackButton;
    /**
     * Set true by showDialog and false by the more-games and region-link buttons; when the confirm
     * item of linkMenu is chosen while it is true, the app is destroyed right after the link is
     * opened.
     */
    private static boolean dialogActive = false;
    private Menu awardsMenu;
    private Menu mainOptionsMenu;
    private Menu gameOptionsMenu;
    private MenuItem optionsBackButton;
    private MenuItem musicButton;
    private MenuItem volumeButton;
    private MenuItem languageButton;
    /**
     * Cleared whenever the options menu opens and set by any volume, music or language change; the
     * options back button writes record 0 only when it is true, so leaving options unchanged costs
     * no write.
     */
    private boolean settingsChanged;
    private MenuItem moreGamesButton;
    private MenuItem regionLinkButton;
    private Menu linkMenu;
    /**
     * Link opened when linkMenu's confirm item is chosen; the more-games button, the region-link
     * button and showDialog each store their link here first.
     */
    private String pendingLink;
    private MenuItem confirmButton;
    private Menu helpMenu;
    private MenuItem helpBackButton;
    private Menu resultMenu;
    private MenuItem nextLevelOkButton;
    private MenuItem resultBackButton;
    /**
     * Six string tables from loadTexts, indexed [section][entry]. Section 1 holds the nine award
     * names at 0–8, their unfinished descriptions at 9–17 and finished ones at 18–26; section 4
     * holds the help pages; an entry of "." is treated as absent.
     */
    public static String[][] labels;
    /**
     * Set to 18 in initialize; paintMenuBackground shortens panels so they stop 2 pixels above a
     * bar of this height.
     */
    public static int softKeyBarHeight;
    /**
     * Incremented once per paintMenu call; paintItem reads its bit of value 4 to blink the
     * selected entry every four frames.
     */
    private static int frameCounter;
    /**
     * Highest level index the player may start. Grid cells with a level at or below it use the
     * unlocked digit strip and are selectable; it is stored as one byte in record 0.
     */
    private static int unlockedLevels;
    /**
     * 0 when idle, 1 while the old menu slides out, 3 while the new one slides in. onMenuKey
     * ignores all keys while it is not 0, and paintAwards skips the description panel.
     */
    private int transitionMode = 0;
    /**
     * Menu passed to showMenu that switchMenu will show once the slide-out has finished.
     */
    private Menu pendingMenu;
    /**
     * Counts down by transitionSpeed on each painted frame; when it reaches 0 or less, the current
     * phase ends.
     */
    private int transitionSteps;
    private int transitionSpeed = 1;
    /**
     * Pixels the title moves per step, derived from screen width and item count in showMenu and
     * switchMenu.
     */
    private int transitionStride;
    /**
     * Height of the visible items. The panel behind the menu is sized from it, and it grows or
     * shrinks during a slide via countVisibleItems and is fixed by endTransition.
     */
    private int menuHeight;
    /**
     * X position of the menu title. It starts near the right edge on slide-in and moves left to
     * its resting value 12.
     */
    private int titleX = 12;
    /**
     * Time the result menu was shown; presses on its OK item within 999 ms are discarded.
     */
    private long resultShownAt;
    /**
     * Row i of actorLayouts has 16 values and actorPaths[i] holds the int list read right after
     * them in loadLevelData, so both arrays share one length and index.
     */
    public static int[][] actorLayouts;
    public static int[][] actorPaths;
    /**
     * Its length is the upper limit the debug keys in handleKeyPress use for unlockedLevels.
     */
    public static byte[] levelRoutes;
    /**
     * One mode byte per level index. It is copied into Level.gameMode when a level starts and
     * picks which of images 11 to 13 the grid shows for the selected level.
     */
    private static byte[] levelModes;
    public static byte[] levelTiles;
    /**
     * Grid geometry set by showLevelGrid. gridX and gridY are where cell 0 is drawn and where the
     * selector sits for it; cellWidth and cellHeight are the distances between neighbouring cells.
     */
    private int gridX;
    private int gridY;
    private int cellWidth;
    private int cellHeight;
    /**
     * Cursor within the current tier; the cell is row * columns + column, and the level is that
     * cell plus firstLevel.
     */
    private int cursorColumn;
    private int cursorRow;
    /**
     * Absolute level the cursor should start on when a grid opens; showLevelGrid turns it into a
     * cell index in place.
     */
    private int selectedLevel;
    private int columns;
    private int cellCount;
    private int firstLevel;
    /**
     * When above 0 at initialize, unlockedLevels becomes one less than it; loadLevelData consumes
     * the key 0 byte but leaves this at -1.
     */
    private static byte debugStartLevel = -1;
    /**
     * Toggled by a debug key; while set, the select key in the awards menu flips the highlighted
     * award between finished and zero.
     */
    private static boolean cheatMode = false;
    public static final int[] backgroundImages = {0, 0, 0, 5, 11, 12, 13, 14, 15, 16, 17};
    /**
     * Progress per award, 0 meaning not started; an award counts as finished once its entry
     * reaches awardTargets at the same index.
     */
    private static byte[] awardProgress = new byte[9];
    /**
     * Most awards jump from below target straight to target + 1 in updateAward. Award 4 also
     * records the newest level + 1 below its target, and award 6 reaches 127 through its own bit
     * encoding.
     */
    private static byte[] awardTargets = {3, 3, 5, 6, 10, 30, 127, 3, 8};
    /**
     * Best score per level index: 41 levels, in tiers of 16, 16 and 9.
     */
    private static int[] highScores = new int[41];
    public static int[] pointValues;
    public static int[] rewardValues;
    /**
     * loadLevelData fills entries 0 to 29 only.
     */
    public static int[] spriteSetIds = new int[32];
    public static int[] baseSpeeds;
    private static int[] reservedSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    private static int[] reservedIds = {-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
    /**
     * One block of wrapped text shared by the awards description, the level 1 loading hint and the
     * failed-level message; null means drawHelpText and the result overlay draw nothing.
     */
    private static String[] helpLines;
    private static int helpFirstLine;
    private static int helpLineCount;
    private static int helpX;
    private static int helpY;
    private static int helpFont;
    /**
     * Sprite set ids from the level data settings. -1 means not configured, and loadSprites only
     * builds sprites for ids of 0 or more.
     */
    private static byte backgroundSpriteId = -1;
    private static byte backgroundSpriteCount = -1;
    private static byte selectorSpriteId = -1;
    private static AnimSprite[] backgroundSprites;
    private static AnimSprite selectorSprite;
    /**
     * Angle in degrees of the four-dot selector, advanced by 12 per grid frame and wrapped to 0 at
     * 360.
     */
    private static int spinAngle = 0;
    public static byte loadingSpriteId = -1;
    private static AnimSprite loadingSprite;
    /**
     * splashStep and paintSplash share these: splashStart is the time the current stage began,
     * splashStage the stage 0 to 2, and splashImage the picture drawn for it.
     */
    private int splashStart;
    private int splashStage;
    private Picture splashImage;
    /**
     * One colour per row of the four-row progress bar, for the filled part and the empty part.
     */
    private static final int[] BAR_COLORS = {12565441, 12565441, 12565441, 12565441};
    private static final int[] BAR_SHADOW = {0, 0, 0, 0};
    /**
     * Empty id list handed to InputHandler.releaseAll during start-up.
     */
    private static final int[] NO_IDS = new int[0];

    /**
     * Runs once at start-up: applies a debug start level if one was set, releases input state,
     * builds sprites and menu images, fixes the soft key bar height and preloads sounds 4 to 10;
     * it always reports success.
     */
    protected final boolean initialize() {
        if (debugStartLevel > 0) unlockedLevels = debugStartLevel - 1;
        InputHandler.releaseAll(NO_IDS, true);
        AnimSprite.loadSprites();
        Sprites.loadSprites();
        Sprites.loadMenuImages();
        Sprites.softKeyBarHeight = 18;
        for (int index = 4; index <= 10; ++index) Preloader.loadSound(index);
        return true;
    }

    protected final boolean handleKeyPress(int keyCode, int action) {
        // While a game is running in screen state 3, keys belong to the game and nothing is done
        // here.
        if (super.screenState == 3 && KeyPoller.currentGame != null) return true;
        // Debug keys act only in screen state 2 on action 2. Stepping the unlocked count keeps it
        // between 1 and the number of levelRoutes.
        if ((super.screenState == 2) && (action == 2)) {
            switch (keyCode) {
                case 19:
                    cheatMode = !cheatMode;
                    break;
                case 34:
                    // Raises both current and maximum health so the extra 100 is not capped away.
                    Level.health += 100;
                    Level.maxHealth += 100;
                    break;
                case 85:
                    this.showScores();
                    break;
                case 119:
                    if (--unlockedLevels <= 1) unlockedLevels = 1;
                    break;
                case 121:
                    unlockedLevels = levelRoutes.length;
                    break;
                case 153:
                    if (++unlockedLevels >= levelRoutes.length) unlockedLevels = levelRoutes.length;
                    break;
            }
        }
        return true;
    }

    protected final Menu getCurrentMenu() {
        return super.getCurrentMenu();
    }

    /**
     * Checks run top to bottom and the first match returns. The flag tests on the owning menu come
     * before the identity tests, and the start and grid-back branches fall into the difficulty
     * branch by replacing selectedMenuItem, so reordering the blocks changes behaviour.
     */
    public final void handleCommand(MenuItem selectedMenuItem, Menu owningMenu) {
        if (selectedMenuItem == null) return;
        // A menu with flag 2048 lists languages: the chosen item's id becomes the language index,
        // pressed keys are cleared and the screen state is set to 1.
        if ((owningMenu.flags & 2048) != 0) {
            KeyPoller.languageIndex = selectedMenuItem.id;
            KeyPoller.pressedKeys = 0;
            super.screenState = 1;
            KeyPoller.languageSelected = 1;
            return;
        }
        // continueButton exists only on the demo start menu built by buildStartMenu; choosing it
        // moves on to the base start menu.
        if (selectedMenuItem == this.continueButton) {
            this.showMenu(super.buildStartMenu());
            return;
        }
        // A menu with flag 4096 turns sound on or off by item id. "On" restores savedVolume when
        // there is one, clearing settings[1] first, and otherwise uses volume 1; "off" sets option
        // 1 to 0.
        if ((owningMenu.flags & 4096) != 0) {
            final boolean enabled = selectedMenuItem.id > 0;
            if (enabled) {
                if (KeyPoller.savedVolume > 0) {
                    KeyPoller.settings[1] = 0;
                    KeyPoller.setOption(1, KeyPoller.savedVolume);
                    return;
                }
                KeyPoller.setOption(1, 1);
                return;
            }
            KeyPoller.setOption(1, 0);
            return;
        }
        // Asks for confirmation before opening the more-games link. dialogActive is cleared so
        // that confirming opens the link without closing the app; the confirm menu's back leads to
        // titleMenu.
        if (selectedMenuItem == this.moreGamesButton) {
            this.pendingLink = KeyPoller.moreGamesLink;
            this.linkMenu = this.buildConfirmMenu(this.confirmButton, this.titleMenu, KeyPoller.texts[26]);
            this.linkMenu.titleIndex = 25;
            dialogActive = false;
            this.showMenu(this.linkMenu);
            return;
        }
        if (selectedMenuItem == this.regionLinkButton) {
            this.pendingLink = KeyPoller.regionLink;
            this.linkMenu = this.buildConfirmMenu(this.confirmButton, this.titleMenu, KeyPoller.texts[70]);
            this.linkMenu.titleIndex = 73;
            dialogActive = false;
            this.showMenu(this.linkMenu);
            return;
        }
        // Confirming either link dialog opens pendingLink; only a dialog built by showDialog also
        // ends the app afterwards.
        if (owningMenu == this.linkMenu && selectedMenuItem == this.linkMenu.okItem) {
            this.openLink(this.pendingLink);
            if (dialogActive) Platform.destroyApp();
            return;
        }
        if (selectedMenuItem == this.resumeButton) {
            this.closeMenu();
            return;
        }
        if (selectedMenuItem == this.aboutButton) {
            // Back returns to whichever menu the player came from: the in-game menu when opened
            // from gameMenu, otherwise the title.
            MenuItem backItem = (owningMenu != this.gameMenu) ? this.mainBackButton : this.gameBackButton;
            final Menu about = KeyPoller.createTextMenu();
            about.backItem = backItem;
            about.titleIndex = 3;
            about.flags |= 16384;
            if (KeyPoller.isDemo) {
                about.addText("DEMO");
            }
            for (int i = 0; i < 1; ++i) {
                about.addText(Sprites.labels[5][0]);
            }
            about.addText("");
            // Last line shows the version text label followed by ": " and the version number.
            about.addText(KeyPoller.texts[15].concat(": ").concat("1.0.0"));
            this.showMenu(about);
            return;
        }
        if (selectedMenuItem == this.helpButton) {
            MenuItem backItem = (owningMenu != this.gameMenu) ? this.mainBackButton : this.gameBackButton;
            // The topic list is rebuilt on every visit from label section 0 entries 3 to 6, and
            // each button's id carries its topic number for the branch below.
            this.helpMenu.items.removeAllElements();
            for (int topic = 3; topic < 7; topic++) {
                final MenuItem topicButton = KeyPoller.makeButton(Sprites.labels[0][topic]);
                topicButton.id = (byte) topic;
                this.helpMenu.add(topicButton);
            }
            // The shared back item gets id -1 so it cannot match any topic id in the helpMenu
            // branch.
            backItem.id = -1;
            this.helpMenu.backItem = backItem;
            this.helpMenu.layout();
            this.showMenu(this.helpMenu);
            return;
        }
        if (owningMenu == this.helpMenu) {
            // The back item is handled by the menu itself, so nothing is done for it here.
            if (selectedMenuItem == this.helpMenu.backItem) return;
            final int topicId = selectedMenuItem.id;
            // Each topic shows a range of help-section entries: topic 3 shows 0–2, topic 4 shows
            // 3–4, topic 5 shows 5–22 and topic 6 shows 23–32.
            if (topicId == 3) {
                this.buildTextMenu(Sprites.labels[0][3], 4, 0, 3);
                return;
            }
            if (topicId == 4) {
                this.buildTextMenu(Sprites.labels[0][4], 4, 3, 2);
                return;
            }
            if (topicId == 5) {
                this.buildTextMenu(Sprites.labels[0][5], 4, 5, 18);
                return;
            }
            if (topicId == 6) {
                this.buildTextMenu(Sprites.labels[0][6], 4, 23, 10);
                return;
            }
            return;
        }
        if (selectedMenuItem == this.quitButton) {
            Platform.destroyApp();
            return;
        }
        // In the demo, confirming exit first shows the upsell dialog; its back item is quitButton,
        // which ends the app.
        if (selectedMenuItem == this.exitYesButton) {
            if (KeyPoller.isDemo) {
                this.showDialog(this.quitButton, KeyPoller.texts[71], true);
                return;
            }
            Platform.destroyApp();
            return;
        }
        if (selectedMenuItem == this.exitButton || selectedMenuItem == this.exitSoftButton) {
            final Menu textMenu = this.buildYesNoMenu(this.exitYesButton, this.titleMenu, KeyPoller.texts[34]);
            // Flag 65536 (0x10000) makes showMenu and switchMenu skip the slide, so the
            // confirmation appears at once.
            textMenu.flags |= 65536;
            textMenu.titleIndex = 1;
            this.showMenu(textMenu);
            return;
        }
        if (selectedMenuItem == this.restartButton) {
            final Menu textMenu = this.buildYesNoMenu(this.restartYesButton, this.gameMenu, KeyPoller.texts[11]);
            textMenu.flags |= 65536;
            this.showMenu(textMenu);
            return;
        }
        // Outcome 3 makes showScreenLater return straight to the title menu.
        if (selectedMenuItem == this.restartYesButton) {
            InputHandler.outcome = 3;
            this.showScreenLater();
            return;
        }
        if (selectedMenuItem == this.optionsButton) {
            // The buttons are loaded with the stored values before the menu opens, so they show
            // the current state; the in-game variant is used whenever a game exists.
            if (this.languageButton != null) {
                this.languageButton.value = KeyPoller.languageIndex;
            }
            this.volumeButton.value = KeyPoller.readSetting(1);
            this.musicButton.value = KeyPoller.readSetting(2);
            this.settingsChanged = false;
            if (KeyPoller.currentGame == null) {
                this.showMenu(this.mainOptionsMenu);
                return;
            }
            this.showMenu(this.gameOptionsMenu);
            return;
        }
        // Each change is applied immediately through setOption and only marked for saving; the
        // record is written when options are left.
        if (selectedMenuItem == this.volumeButton) {
            this.settingsChanged = true;
            KeyPoller.setOption(1, this.volumeButton.value);
            return;
        }
        if (selectedMenuItem == this.musicButton) {
            this.settingsChanged = true;
            KeyPoller.setOption(2, this.musicButton.value);
            return;
        }
        // Changing the language applies settings and reloads the texts at once, which leads to
        // onLanguageChanged rebuilding the title menu.
        if (selectedMenuItem == this.languageButton) {
            this.settingsChanged = true;
            KeyPoller.languageIndex = (byte) this.languageButton.value;
            this.applySettings();
            KeyPoller.reloadLanguage();
            return;
        }
        if (selectedMenuItem == null) {
            this.settingsChanged = true;
            KeyPoller.setOption(5, ((MenuItem) null).value);
            return;
        }
        // Writes record 0 only if something changed, then returns to the title or the in-game menu
        // depending on whether a game is running.
        if (selectedMenuItem == this.optionsBackButton) {
            if (this.settingsChanged) this.saveRecord(0);
            if (KeyPoller.currentGame == null) {
                this.showMenu(this.titleMenu);
                return;
            }
            this.showMenu(this.gameMenu);
            return;
        }
        if (selectedMenuItem == this.quitGameButton) {
            // Quitting a running game asks first; a yes abandons the game and closes the menu.
            final Menu askYesNoMenu = this.buildYesNoMenu(this.quitYesButton, this.gameMenu, KeyPoller.texts[40]);
            askYesNoMenu.titleIndex = 36;
            this.showMenu(askYesNoMenu);
        } else if (selectedMenuItem == this.quitYesButton) {
            KeyPoller.currentGame.abandon();
            this.closeMenu();
            return;
        }
        if (selectedMenuItem == this.levelsButton) {
            this.showLevelGrid(0);
            return;
        }
        // With fewer than 16 levels unlocked only the first tier exists, so the grid opens
        // directly with the cursor on the newest level; from 16 on, the player picks a tier first.
        if (selectedMenuItem == this.startButton) {
            if (Sprites.unlockedLevels < 16) {
                this.selectedLevel = Sprites.unlockedLevels;
                this.showLevelGrid(0);
                return;
            }
            selectedMenuItem = this.difficultyButton;
        }
        if (selectedMenuItem == this.gridBackButton) {
            // Back from the grid goes to the title while only one tier exists, otherwise to the
            // tier list.
            if (Sprites.unlockedLevels < 16) {
                this.titleMenu.layout();
                this.showMenu(this.titleMenu);
                return;
            }
            selectedMenuItem = this.difficultyButton;
        }
        if (selectedMenuItem == this.difficultyButton) {
            // The tier list is rebuilt each time: tiers 0 and 1 always, tier 2 only once more than
            // 31 levels are unlocked. Each button's id is its tier.
            this.difficultyMenu.items.removeAllElements();
            final MenuItem firstTierButton = KeyPoller.makeButton(Sprites.labels[0][0]);
            firstTierButton.id = 0;
            this.difficultyMenu.add(firstTierButton);
            final MenuItem secondTierButton = KeyPoller.makeButton(Sprites.labels[0][1]);
            secondTierButton.id = 1;
            this.difficultyMenu.add(secondTierButton);
            if (Sprites.unlockedLevels > 31) {
                final MenuItem thirdTierButton = KeyPoller.makeButton(Sprites.labels[0][2]);
                thirdTierButton.id = 2;
                this.difficultyMenu.add(thirdTierButton);
            }
            this.difficultyMenu.layout();
            this.showMenu(this.difficultyMenu);
            return;
        }
        // Opens the grid for the chosen tier with the cursor on the newest level; showLevelGrid
        // puts it on cell 0 when that level lies past the tier. For example, with 20 levels
        // unlocked, tier 0 starts on cell 0 and tier 1 on cell 4.
        if (owningMenu == this.difficultyMenu) {
            if (selectedMenuItem == this.difficultyMenu.backItem) return;
            this.selectedLevel = Sprites.unlockedLevels;
            this.showLevelGrid(selectedMenuItem.id);
            return;
        }
        if (selectedMenuItem == this.nextLevelOkButton) {
            // ignore presses right after the result screen appeared
            if (Platform.currentTime() - this.resultShownAt < 999L) {
                KeyPoller.pressedKeys = 0;
                return;
            }
            // The demo stops after level 2 and shows the upsell dialog, whose back item leads to
            // the levels button.
            if (KeyPoller.isDemo && InputHandler.currentLevel == 2) {
                this.showDialog(this.levelsButton, null, false);
                return;
            }
            // Outcome 5 is set by showScreenLater when a tier has just been completed; OK then
            // returns to the title.
            if (InputHandler.outcome == 5) {
                this.titleMenu.layout();
                this.showMenu(this.titleMenu);
                return;
            }
            // Outcome 4 means the last level won was the newest one and unlockedLevels already
            // points at the next level, which starts at once; level 1 also prepares the hint drawn
            // on its loading screen.
            if (InputHandler.outcome == 4 && Sprites.unlockedLevels < Sprites.levelModes.length) {
                Level.gameMode = Sprites.levelModes[Sprites.unlockedLevels];
                if ((InputHandler.currentLevel = Sprites.unlockedLevels) == 1) {
                    prepareHelpText(0, 5, 2, 5, (KeyPoller.screenHeight >> 1) + 5, KeyPoller.screenWidth - 10, (KeyPoller.screenHeight >> 1) - 10);
                }
                this.beginLevel();
                return;
            }
            // Any other result goes back to the grid of the tier holding the level just played,
            // with the cursor on it.
            this.selectedLevel = InputHandler.currentLevel;
            this.showLevelGrid(currentDifficulty());
            return;
        }
        if (selectedMenuItem == this.resultBackButton) {
            this.titleMenu.layout();
            this.showMenu(this.titleMenu);
            return;
        }
        if (selectedMenuItem == this.awardsButton) {
            // Awards whose name is "." are left out. The description panel starts with the first
            // listed award, using its finished text (entry + 18) or unfinished text (entry + 9).
            this.awardsMenu.items.removeAllElements();
            int firstAward = -1;
            for (int award = 0; award < 9; ++award) {
                final String label = Sprites.labels[1][award];
                if (!label.equals(".")) {
                    MenuItem awardItem;
                    // Names at least 20 pixels narrower than the screen fit on one line; longer
                    // ones are wrapped into a multi-line button of that width.
                    if (TextRenderer.stringWidth(1, label) >= KeyPoller.screenWidth - 20) {
                        awardItem = KeyPoller.makeMultiLineButton(Menu.wrapText(label, KeyPoller.screenWidth - 20, 1));
                    } else {
                        awardItem = KeyPoller.makeButton(label);
                    }
                    awardItem.id = (byte) award;
                    this.awardsMenu.add(awardItem);
                    if (firstAward < 0) {
                        firstAward = award;
                    }
                }
            }
            if (firstAward >= 0) {
                prepareHelpText(0, 1, isAwardFinished(firstAward) ? (firstAward + 18) : (firstAward + 9), 8, KeyPoller.screenHeight - 109, KeyPoller.screenWidth - 16, 84);
            } else {
                helpLines = null;
            }
            this.awardsMenu.layout();
            this.showMenu(this.awardsMenu);
            return;
        }
        if (selectedMenuItem == this.scoresButton) {
            this.showScores();
        }
    }

    /**
     * Loads menu artwork from packed resources into image slots. Slots 7 and 0 are loaded only
     * when slot 7 is empty, and slot 18 only when it is empty; releaseImages keeps slots 7 and 0,
     * so a later call skips them.
     */
    private static void loadMenuImages() {
        if (KeyPoller.images[7] == null) {
            loadPackedImage(7, 1);
            loadPackedImage(0, 2);
        }
        loadPackedImage(3, 3);
        // The logo in slot 2 comes from one of two resources, depending on whether the current
        // language code is "us".
        if (KeyPoller.languageCodes[KeyPoller.languageIndex].toLowerCase().equals("us")) {
            KeyPoller.setImage(2, Platform.loadImage("/mt_us"));
        } else {
            KeyPoller.setImage(2, Platform.loadImage("/mt_eu"));
        }
        loadPackedImage(16, 21);
        loadPackedImage(17, 20);
        if (KeyPoller.getImage(18) == null) {
            loadPackedImage(18, 22);
        }
        loadPackedImage(11, 7);
        loadPackedImage(12, 8);
        loadPackedImage(13, 9);
        loadPackedImage(14, 10);
        loadPackedImage(15, 19);
    }

    /**
     * Builds each configured sprite once: its id must be 0 or more and the sprite must not exist
     * yet. Each sprite is set looping, given its variant and updated once, and then
     * AnimSprite.releaseSource is called for that id.
     */
    private static void loadSprites() {
        if (selectorSpriteId >= 0 && selectorSprite == null) {
            (selectorSprite = new AnimSprite(selectorSpriteId)).looping = true;
            selectorSprite.setVariant(0);
            selectorSprite.update();
            AnimSprite.releaseSource(selectorSpriteId);
        }
        if (loadingSpriteId >= 0 && loadingSprite == null) {
            (loadingSprite = new AnimSprite(loadingSpriteId)).looping = true;
            loadingSprite.setVariant(0);
            loadingSprite.update();
            AnimSprite.releaseSource(loadingSpriteId);
        }
        // All background sprites come from one set, and sprite i uses variant i, so
        // backgroundSpriteCount variants are expected in that set.
        if (backgroundSpriteId >= 0 && backgroundSpriteCount > 0 && backgroundSprites == null) {
            backgroundSprites = new AnimSprite[backgroundSpriteCount];
            for (int index = 0; index < backgroundSpriteCount; index++) {
                backgroundSprites[index] = new AnimSprite(backgroundSpriteId);
                backgroundSprites[index].looping = true;
                backgroundSprites[index].setVariant(index);
                backgroundSprites[index].update();
            }
            AnimSprite.releaseSource(backgroundSpriteId);
        }
        AnimSprite.loadSprites();
    }

    /**
     * Drops the menu images that loadMenuImages reloads on every call; slots 7 and 0 are kept.
     */
    public static void releaseImages() {
        KeyPoller.setImage(3, null);
        KeyPoller.setImage(2, null);
        KeyPoller.setImage(16, null);
        KeyPoller.setImage(17, null);
        KeyPoller.setImage(18, null);
        KeyPoller.setImage(11, null);
        KeyPoller.setImage(12, null);
        KeyPoller.setImage(13, null);
        KeyPoller.setImage(14, null);
        KeyPoller.setImage(15, null);
    }

    /**
     * Drops the selector and background sprites and unloads their sets. The loading sprite is
     * kept, so loadSprites will not rebuild it.
     */
    public static void releaseSprites() {
        if (selectorSprite != null && selectorSpriteId >= 0) {
            selectorSprite = null;
            AnimSprite.unloadSet(selectorSpriteId);
        }
        if (backgroundSprites != null && backgroundSpriteCount > 0) {
            for (int index = 0; index < backgroundSpriteCount; index++) {
                backgroundSprites[index] = null;
            }
            backgroundSprites = null;
            AnimSprite.unloadSet(backgroundSpriteId);
        }
        AnimSprite.loadSprites();
    }

    private Menu buildTextMenu(String title, int section, int first, int count) {
        Menu menu;
        (menu = KeyPoller.createTextMenu()).backItem = this.helpBackButton;
        menu.titleIndex = 0;
        menu.titles = new String[] {title};
        for (int index = first; index < first + count; index++) {
            String line;
            // entry 17 is left out of the section starting at 5
            if ((first != 5 || index != 17) && !(line = labels[4][index]).equals(".")) {
                if (index > first) {
                    menu.addText("|");
                }
                menu.addText(line);
            }
        }
        menu.layout();
        showMenu(menu);
        return null;
    }

    /**
     * Only menus with flag 0x20 highlight their selection.
     */
    protected final void paintItem(Menu menu, MenuItem item, int y) {
        Painter painter = Platform.getPainter();
        boolean highlighted = (menu.flags & 0x20) != 0 && menu.selectedItem == item;
        // In menus with flag 0x800 the selected item is skipped while bit 4 of frameCounter is
        // clear, so it is hidden for four frames and shown for four.
        if ((menu.flags & 0x800) != 0) {
            // selected entry blinks
            if (highlighted && (frameCounter & 4) == 0) {
                return;
            }
            item.paint(painter, y);
            return;
        }
        item.paint(painter, y);
    }

    /**
     * Draws nothing unless at least one direction is flagged; only the above and below cases draw
     * anything, both from image 0 centred horizontally.
     */
    public final void paintSoftKeys(boolean moreBelow, boolean moreAbove, boolean moreLeft, boolean moreRight) {
        if (!moreBelow && !moreAbove && !moreLeft && !moreRight) {
            return;
        }
        int iconWidth = KeyPoller.imageWidth(0);
        int x = KeyPoller.screenWidth - iconWidth >> 1;
        int barHeight = softKeyBarHeight;
        if (moreAbove) {
            Blitter.drawFrame(KeyPoller.getImage(0), x, KeyPoller.screenHeight - barHeight, 1, 2, 0, 0);
        }
        if (moreBelow) {
            // The lower frame sits half the image height plus one pixel above the bottom edge; the
            // upper one sits at the top of the soft key bar.
            int offset = (KeyPoller.imageHeight(0) >> 1) + 1;
            Blitter.drawFrame(KeyPoller.getImage(0), x, KeyPoller.screenHeight - offset, 1, 2, 0, 1);
        }
    }

    /**
     * Clears all progress on top of the base reset: current level, unlocked levels, the nine award
     * counters and every high score.
     */
    protected final void resetData() {
        super.resetData();
        InputHandler.currentLevel = 0;
        unlockedLevels = 0;
        awardProgress[0] = 0;
        awardProgress[1] = 0;
        awardProgress[2] = 0;
        awardProgress[3] = 0;
        awardProgress[4] = 0;
        awardProgress[5] = 0;
        awardProgress[6] = 0;
        awardProgress[7] = 0;
        awardProgress[8] = 0;
        for (int index = 0; index < highScores.length; index++) {
            highScores[index] = 0;
        }
    }

    /**
     * Builds every persistent button and menu in one pass and returns the title menu.
     * handleCommand relies on these instances, so it must run before any command arrives. The
     * title menu's flags include bit 1, which makes paintMenuBackground draw the logo.
     */
    protected final Menu createMainMenu() {
        Menu menu = KeyPoller.createListMenu();
        menu.flags |= 0x201;
        menu.titleIndex = 67;
        // difficultyButton and startButton share text 42; handleCommand tells them apart by
        // reference.
        this.difficultyButton = KeyPoller.makeTextButton(42, KeyPoller.texts);
        this.startButton = KeyPoller.makeTextButton(42, KeyPoller.texts);
        this.awardsButton = KeyPoller.makeTextButton(69, KeyPoller.texts);
        this.scoresButton = KeyPoller.makeTextButton(33, KeyPoller.texts);
        this.optionsButton = KeyPoller.makeTextButton(18, KeyPoller.texts);
        this.helpButton = KeyPoller.makeTextButton(2, KeyPoller.texts);
        this.aboutButton = KeyPoller.makeTextButton(3, KeyPoller.texts);
        this.exitButton = KeyPoller.makeTextButton(1, KeyPoller.texts);
        // The soft exit item is what onMenuKey passes to handleCommand when key 13 is pressed on
        // the title menu.
        this.exitSoftButton = new MenuItem(4, KeyPoller.getImage(6));
        this.quitButton = KeyPoller.makeTextButton(1, KeyPoller.texts);
        this.levelsButton = KeyPoller.makeTextButton(5, KeyPoller.texts);
        this.confirmButton = new MenuItem(4, KeyPoller.getImage(7));
        this.fillMainMenu(menu);
        // volumeButton offers the four listed text entries and musicButton two; their labelIndex
        // values are the texts shown as their captions.
        int[] volumeLabels;
        (volumeLabels = new int[4])[0] = 8;
        volumeLabels[1] = 61;
        volumeLabels[2] = 62;
        volumeLabels[3] = 63;
        this.volumeButton = new MenuItem(0, volumeLabels);
        this.volumeButton.labelIndex = 59;
        int[] musicLabels;
        (musicLabels = new int[2])[0] = 57;
        musicLabels[1] = 58;
        this.musicButton = new MenuItem(0, musicLabels);
        this.musicButton.labelIndex = 22;
        // The language selector exists only when more than one language is available; the code
        // elsewhere checks it for null.
        if (KeyPoller.languageCount > 1) {
            int[] languageLabels = new int[KeyPoller.languageCount];
            for (int index = 0; index < KeyPoller.languageCount; index++) {
                languageLabels[index] = 0;
            }
            this.languageButton = new MenuItem(0, languageLabels);
            this.languageButton.labelIndex = 19;
        }
        this.resumeButton = KeyPoller.makeTextButton(14, KeyPoller.texts);
        this.quitGameButton = KeyPoller.makeTextButton(36, KeyPoller.texts);
        this.restartButton = KeyPoller.makeTextButton(67, KeyPoller.texts);
        // The three yes items are distinct instances with the same label, so handleCommand can
        // tell which question was answered.
        this.restartYesButton = new MenuItem(0, 9);
        this.exitYesButton = new MenuItem(0, 9);
        this.quitYesButton = new MenuItem(0, 9);
        // Back items that lead to the title menu or to gameMenu; the about, help, tier and awards
        // screens use them.
        this.mainBackButton = KeyPoller.makeLinkButton(5, menu);
        this.gameMenu = KeyPoller.createListMenu();
        this.gameMenu.flags |= 0x200;
        this.gameMenu.titleIndex = 41;
        this.gameMenu.add(this.resumeButton);
        this.gameMenu.add(this.quitGameButton);
        this.gameMenu.add(this.optionsButton);
        this.gameMenu.add(this.helpButton);
        this.gameMenu.add(this.restartButton);
        // Backing out of the in-game menu acts like resume.
        this.gameMenu.backItem = this.resumeButton;
        this.gameMenu.layout();
        this.gameBackButton = KeyPoller.makeLinkButton(5, this.gameMenu);
        this.difficultyMenu = KeyPoller.createListMenu();
        this.difficultyMenu.flags |= 0x201;
        this.difficultyMenu.backItem = this.mainBackButton;
        this.difficultyMenu.titleIndex = 42;
        this.difficultyMenu.listener = this;
        this.gameOptionsMenu = this.buildOptionsMenu(true);
        this.gameOptionsMenu.titleIndex = 18;
        this.mainOptionsMenu = this.buildOptionsMenu(false);
        this.mainOptionsMenu.titleIndex = 18;
        this.gridBackButton = new MenuItem(4, KeyPoller.getImage(5));
        // The grid menu starts 38 pixels from the top with an 8-pixel margin on each side.
        int gridHeight = Blitter.availableHeight(38, 18);
        this.levelGridMenu = new Menu(KeyPoller.screenWidth - 16, gridHeight);
        this.levelGridMenu.left = 8;
        this.levelGridMenu.top = 38;
        this.levelGridMenu.viewHeight = this.levelGridMenu.height;
        this.levelGridMenu.anchor = Graphics.TOP | Graphics.HCENTER;
        // 335904 equals 0x52020. It includes 0x40000, so paintMenuBackground draws no title or
        // panel, and 0x10000, so menus switch to and from the grid without sliding; 0x20 keeps the
        // highlight and background painting.
        this.levelGridMenu.flags = 335904;
        this.levelGridMenu.listener = KeyPoller.mainInstance;
        this.levelGridMenu.add(KeyPoller.makeButton(" "));
        this.levelGridMenu.backItem = this.gridBackButton;
        int awardsHeight = Blitter.availableHeight(12, 119);
        this.awardsMenu = new Menu(KeyPoller.screenWidth - 28 - 6, awardsHeight);
        this.awardsMenu.left = 28;
        this.awardsMenu.top = 12;
        this.awardsMenu.viewHeight = this.awardsMenu.height;
        this.awardsMenu.anchor = Graphics.TOP | Graphics.LEFT;
        // The added 0x20000 stops paintMenuBackground from drawing a title and stops showMenu from
        // sliding this menu.
        this.awardsMenu.flags = 8224;
        this.awardsMenu.flags |= 0x20000;
        this.awardsMenu.listener = KeyPoller.mainInstance;
        this.awardsMenu.backItem = this.mainBackButton;
        this.helpMenu = KeyPoller.createListMenu();
        this.helpMenu.flags |= 0x21;
        this.helpMenu.titleIndex = 2;
        this.helpBackButton = KeyPoller.makeLinkButton(5, this.helpMenu);
        // OK and back items of the result menu; showScreenLater attaches them each time it builds
        // that menu.
        this.nextLevelOkButton = new MenuItem(4, KeyPoller.getImage(7));
        this.resultBackButton = new MenuItem(4, KeyPoller.getImage(6));
        menu.layout();
        return menu;
    }

    /**
     * Refills the title list. The more-games entry appears only when its link exists, and the
     * region entry only for the "us" language code with its link present; both buttons are created
     * on first use and reused.
     */
    private void fillMainMenu(Menu menu) {
        menu.items.removeAllElements();
        menu.add(this.startButton);
        if (KeyPoller.moreGamesLink != null) {
            if (this.moreGamesButton == null) {
                this.moreGamesButton = KeyPoller.makeTextButton(25, KeyPoller.texts);
            }
            menu.add(this.moreGamesButton);
        }
        if (KeyPoller.languageCodes[KeyPoller.languageIndex].toLowerCase().equals("us") && KeyPoller.regionLink != null) {
            if (this.regionLinkButton == null) {
                this.regionLinkButton = KeyPoller.makeTextButton(73, KeyPoller.texts);
            }
            menu.add(this.regionLinkButton);
        }
        menu.add(this.awardsButton);
        menu.add(this.optionsButton);
        menu.add(this.helpButton);
        menu.add(this.aboutButton);
        menu.add(this.exitButton);
    }

    /**
     * Both options menus share volumeButton, musicButton and a single optionsBackButton, so values
     * written to these buttons show in either menu. Flags 0x8001 include bit 1, which draws the
     * logo.
     */
    private Menu buildOptionsMenu(boolean inGame) {
        Menu menu = KeyPoller.createListMenu();
        menu.flags |= 0x8001;
        menu.add(this.volumeButton);
        menu.add(this.musicButton);
        // the language can only be changed outside a running game
        if (!inGame && KeyPoller.languageCount > 1) {
            menu.add(this.languageButton);
            menu.flags |= 0x40;
        }
        if (this.optionsBackButton == null) {
            this.optionsBackButton = new MenuItem(4, KeyPoller.getImage(5));
        }
        menu.backItem = this.optionsBackButton;
        menu.listener = this;
        menu.layout();
        return menu;
    }

    /**
     * Reads record 0 in exactly the order writeRecord writes it: settings bytes, language byte,
     * unlocked level count byte, nine award bytes, then 41 ints. Changing either method alone
     * breaks existing saves. A null record keeps the defaults.
     */
    protected final void readRecord(int record, RecordData data) {
        if (data == null) {
            return;
        }
        switch (record) {
            case 0:
                data.readBytes(KeyPoller.settings, 0, KeyPoller.settings.length);
                KeyPoller.languageIndex = data.readByte();
                unlockedLevels = data.readByte();
                data.readBytes(awardProgress, 0, awardProgress.length);
                for (int index = 0; index < highScores.length; index++) {
                    highScores[index] = data.readInt();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The record length is settings.length + 2 + 9 + 41 * 4 bytes; the unlocked count is written
     * as a single byte.
     */
    protected final void writeRecord(int record, RecordData data) {
        switch (record) {
            case 0:
                data.writeBytes(KeyPoller.settings, 0, KeyPoller.settings.length);
                data.writeByte(KeyPoller.languageIndex);
                data.writeByte(unlockedLevels);
                data.writeBytes(awardProgress, 0, awardProgress.length);
                for (int index = 0; index < highScores.length; index++) {
                    data.writeInt(highScores[index]);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reads the six label sections in order from the language data.
     */
    protected final void loadTexts(DataReader reader) {
        labels = null;
        labels = new String[6][];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = KeyPoller.readStrings(labels[index], reader);
        }
        // linkMenu is dropped so the next link dialog is built with the new language's texts.
        this.linkMenu = null;
    }

    /**
     * Copies label section 0 entries 7 and 18 into text slots 69 and 25, the captions of the
     * awards and more-games buttons. It then reloads the language-dependent logo and refills the
     * title menu, whose region entry depends on the language.
     */
    protected final void onLanguageChanged() {
        KeyPoller.texts[69] = labels[0][7];
        KeyPoller.texts[25] = labels[0][18];
        if (KeyPoller.languageCodes[KeyPoller.languageIndex].toLowerCase().equals("us")) {
            KeyPoller.setImage(2, Platform.loadImage("/mt_us"));
        } else {
            KeyPoller.setImage(2, Platform.loadImage("/mt_eu"));
        }
        if (this.titleMenu != null) {
            this.fillMainMenu(this.titleMenu);
        }
    }

    /**
     * Wraps one label into helpLines, 6 pixels narrower than width and in font 0. helpLineCount is
     * how many lines fit: with height 84 and a font 10 pixels high, (84 - 12) / 12 + 1 = 7 lines.
     */
    private static void prepareHelpText(int font, int section, int index, int x, int y, int width, int height) {
        helpFont = 0;
        helpLines = Menu.wrapText(labels[section][index], width - 6, 0);
        helpFirstLine = 0;
        helpLineCount = (height - 2 - 10) / (TextRenderer.fontHeight(0) + 2) + 1;
        helpX = x;
        helpY = y;
    }

    /**
     * Draws at most helpLineCount wrapped lines, starting 7 pixels below helpY and 3 pixels right
     * of helpX, spaced font height plus 2.
     */
    private static void drawHelpText() {
        if (helpLines == null) {
            return;
        }
        int line = 0;
        int y = helpY + 2 + 5;
        while (line < helpLines.length && line < helpLineCount) {
            TextRenderer.drawString(helpFont, helpLines[line], helpX + 3, y, Graphics.TOP | Graphics.LEFT);
            line++;
            y += TextRenderer.fontHeight(helpFont) + 2;
        }
    }

    /**
     * Reads the level data stream field by field in a fixed order, so any change to the file
     * layout must be mirrored here. Most tables are a short count followed by that many signed
     * bytes, widened to int.
     */
    protected final void loadLevelData(DataReader reader) {
        // A leading short is read and discarded before sprite set 0.
        reader.readShort();
        spriteSetIds[0] = reader.readByte();
        // These two bytes are skipped; spriteSetIds entries 1 to 29 follow.
        reader.readByte();
        reader.readByte();
        for (int index = 1; index < 30; index++) {
            spriteSetIds[index] = reader.readByte();
        }
        short count;
        pointValues = new int[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            pointValues[index] = reader.readByte();
        }
        Level.levelRegen = new int[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            Level.levelRegen[index] = reader.readByte();
        }
        // The health maximum is a full int, unlike the byte tables around it.
        Level.maxHealth = reader.readInt();
        Level.levelDrain = new int[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            Level.levelDrain[index] = reader.readByte();
        }
        Level.levelGapType = new int[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            Level.levelGapType[index] = reader.readByte();
        }
        // Intro texts are a total byte length followed by groups, each a size byte and that many
        // bytes. For example, length 5 with bytes 2, a, b, 1, c gives two groups, {a, b} and {c}.
        // There is room for 16 groups.
        short waveDataLength = reader.readShort();
        int read = 0;
        int wave = 0;
        Level.introTexts = new int[16][];
        while (read < waveDataLength) {
            byte size = reader.readByte();
            read++;
            Level.introTexts[wave] = new int[size];
            for (int index = 0; index < size; index++) {
                Level.introTexts[wave][index] = reader.readByte();
                read++;
            }
            wave++;
        }
        Level.levelStartHealth = new int[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            Level.levelStartHealth[index] = reader.readInt();
        }
        Level.levelTileIds = new int[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            Level.levelTileIds[index] = reader.readByte();
        }
        baseSpeeds = new int[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            baseSpeeds[index] = reader.readByte();
        }
        levelRoutes = new byte[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            levelRoutes[index] = reader.readByte();
        }
        levelModes = new byte[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            levelModes[index] = reader.readByte();
        }
        levelTiles = new byte[count = reader.readShort()];
        for (int index = 0; index < count; index++) {
            levelTiles[index] = reader.readByte();
        }
        // Settings are key bytes; keys 0 to 4 are each followed by one value byte, and other keys
        // consume only the key byte.
        short settingCount = reader.readShort();
        for (int index = 0; index < settingCount; index++) {
            switch (reader.readByte()) {
                case 0:
                    debugStartLevel = reader.readByte();
                    debugStartLevel = -1;
                    break;
                case 1:
                    backgroundSpriteCount = reader.readByte();
                    break;
                case 2:
                    backgroundSpriteId = reader.readByte();
                    break;
                case 3:
                    selectorSpriteId = reader.readByte();
                    break;
                case 4:
                    loadingSpriteId = reader.readByte();
                    break;
                default:
                    break;
            }
        }
        // Each level sprite set entry is a byte followed by a short that is discarded. When the
        // count is 0, Level.levelSpriteSets keeps its previous array.
        if ((count = reader.readShort()) > 0) {
            Level.levelSpriteSets = new int[count];
            for (int index = 0; index < count; index++) {
                Level.levelSpriteSets[index] = reader.readByte();
                reader.readShort();
            }
        }
        // Each layout holds 16 values, a length-prefixed int list for its path, and a trailing
        // short that is skipped.
        actorLayouts = new int[count = reader.readShort()][16];
        actorPaths = new int[count][];
        for (int layout = 0; layout < count; layout++) {
            actorLayouts[layout][0] = reader.readByte();
            actorLayouts[layout][1] = reader.readByte();
            actorLayouts[layout][2] = reader.readShort();
            actorLayouts[layout][3] = reader.readShort();
            actorLayouts[layout][4] = reader.readByte();
            actorLayouts[layout][5] = reader.readByte();
            actorLayouts[layout][6] = reader.readByte();
            actorLayouts[layout][7] = reader.readByte();
            actorLayouts[layout][8] = reader.readShort();
            actorLayouts[layout][9] = reader.readShort();
            actorLayouts[layout][10] = reader.readByte();
            actorLayouts[layout][11] = reader.readByte();
            actorLayouts[layout][12] = reader.readByte();
            actorLayouts[layout][13] = reader.readByte();
            actorLayouts[layout][14] = reader.readByte();
            actorLayouts[layout][15] = reader.readByte();
            short pathLength = reader.readShort();
            actorPaths[layout] = new int[pathLength];
            for (int index = 0; index < actorPaths[layout].length; index++) {
                actorPaths[layout][index] = reader.readInt();
            }
            reader.readShort();
        }
    }

    /**
     * Keys are ignored during a slide. The title and grid menus are handled here, and a grid key
     * returns before the base handler runs; the awards menu is handled after the base handler has
     * moved the selection.
     */
    protected final void onMenuKey(Menu menu, int key) {
        if (this.transitionMode != 0) {
            return;
        }
        if (menu == this.titleMenu) {
            // Key 13 on the title menu acts like the exit soft item and asks for confirmation.
            if (key == 13) {
                handleCommand(this.exitSoftButton, menu);
                return;
            }
        } else if (menu == this.levelGridMenu) {
            // cell is the index before the move; the left move instead recomputes its bound from
            // the new column.
            int cell = this.cursorRow * this.columns + this.cursorColumn;
            // Moving left wraps from column 0 to the last column. If that lands past the last cell
            // in a short row, the column becomes the last one filled: with 10 cells in 4 columns
            // on row 2, column 3 would be cell 11, so it becomes 10 % 4 - 1 = 1.
            if (key == 19 || key == 5) {
                if (--this.cursorColumn < 0) {
                    this.cursorColumn = this.columns - 1;
                }
                if (this.cursorRow * this.columns + this.cursorColumn > this.cellCount - 1) {
                    this.cursorColumn = this.cellCount % this.columns - 1;
                }
            } else if (key == 20 || key == 7) {
                // Moving right wraps to column 0 past the last column or from the last cell.
                if (cell >= this.cellCount - 1 || ++this.cursorColumn > this.columns - 1) {
                    this.cursorColumn = 0;
                }
            } else if (key == 17 || key == 3) {
                // Moving up from row 0 wraps to the last row, which is cellCount / columns, minus
                // 1 when rows are full: 16 cells in 4 columns give row 3. If that column is empty
                // there, it goes one row higher.
                if (--this.cursorRow < 0) {
                    int exactRows = this.cellCount % this.columns == 0 ? 1 : 0;
                    this.cursorRow = this.cellCount / this.columns - exactRows;
                    if (this.cursorRow * this.columns + this.cursorColumn > this.cellCount - 1) {
                        this.cursorRow--;
                    }
                }
            } else if (key == 18 || key == 9) {
                // Moving down wraps to row 0 when the cell below would be past the last cell.
                if (cell + this.columns > this.cellCount - 1) {
                    this.cursorRow = 0;
                } else {
                    this.cursorRow++;
                }
            } else if (key == 6 || key == 16 || key == 14) {
                int level;
                // Locked levels, those past unlockedLevels, cannot be started, and levels without
                // a mode entry are ignored.
                if ((level = cell + this.firstLevel) > unlockedLevels) {
                    return;
                }
                if (level >= 0 && level <= levelModes.length - 1) {
                    Level.gameMode = levelModes[level];
                    InputHandler.currentLevel = level;
                    if (level == 1) {
                        prepareHelpText(0, 5, 2, 5, (KeyPoller.screenHeight >> 1) + 5, KeyPoller.screenWidth - 10, (KeyPoller.screenHeight >> 1) - 10);
                    }
                    this.beginLevel();
                    return;
                }
                return;
            }
        }
        super.onMenuKey(menu, key);
        if (menu == this.awardsMenu) {
            if (key == 18 || key == 9 || key == 17 || key == 3) {
                byte award = this.awardsMenu.selectedItem.id;
                prepareHelpText(0, 1, awardProgress[award] < awardTargets[award] ? award + 9 : award + 18, 8, KeyPoller.screenHeight - 109, KeyPoller.screenWidth - 16, 84);
                return;
            }
            // With cheatMode on, the select key flips the highlighted award between finished and
            // zero, then refreshes its description.
            if (key == 6 && cheatMode) {
                byte award = this.awardsMenu.selectedItem.id;
                if (awardProgress[award] < awardTargets[award]) {
                    awardProgress[award] = awardTargets[award];
                } else {
                    awardProgress[award] = 0;
                }
                prepareHelpText(0, 1, awardProgress[award] < awardTargets[award] ? award + 9 : award + 18, 8, KeyPoller.screenHeight - 109, KeyPoller.screenWidth - 16, 84);
            }
        }
    }

    /**
     * Paints only for menus with any of the 0x38 flag bits. During a game the game frame is
     * advanced behind the menu; otherwise the title background image is drawn, or a solid fill if
     * the image is missing, with the background sprites centred.
     */
    protected final void paintMenuBackground(Menu menu) {
        if ((menu.flags & 0x38) != 0) {
            if (KeyPoller.currentGame != null) {
                KeyPoller.currentGame.advance();
            } else {
                Painter painter;
                (painter = Platform.getPainter()).setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
                if (KeyPoller.getImage(3) != null) {
                    painter.drawImage(KeyPoller.getImage(3), KeyPoller.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                } else {
                    painter.setColor(2377373);
                    painter.fillRect(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
                }
                if (backgroundSprites != null) {
                    for (int index = 0; index < backgroundSpriteCount; index++) {
                        backgroundSprites[index].moveTo(KeyPoller.screenWidth >> 1, KeyPoller.screenHeight >> 1);
                        backgroundSprites[index].update();
                    }
                }
            }
            int width = menu.width + 2;
            int left = (KeyPoller.screenWidth - width) / 2;
            Painter painter = Platform.getPainter();
            painter.setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
            Picture logo;
            if ((menu.flags & 1) != 0 && (logo = KeyPoller.getImage(2)) != null) {
                // The logo's centre is at y = (80 - h) / 2 for a title bar image of height h; for
                // example, h = 20 puts it at 30.
                painter.drawImage(logo, left + (width >> 1), 90 - KeyPoller.imageHeight(10) - 10 >> 1, Graphics.HCENTER | Graphics.VCENTER);
            }
            if (menu != null && (menu.flags & 0x40000) == 0) {
                int softKeyHeight = softKeyBarHeight;
                int titleOffset = 11;
                // The title bar sits 10 pixels plus an offset above the menu: the offset is 11 for
                // 0x800 menus, otherwise half the bar image's height. Its text is drawn at titleX,
                // so it moves with the slide.
                if ((menu.flags & 0x800) == 0) {
                    titleOffset = KeyPoller.imageHeight(10) >> 1;
                }
                int titleY = menu.top - titleOffset - 10;
                if ((menu.flags & 0x20000) == 0 && menu.titleIndex >= 0 && menu.titles != null) {
                    painter.drawImage(KeyPoller.getImage(10), 0, titleY, Graphics.VCENTER | Graphics.LEFT);
                    TextRenderer.drawString(3, menu.titles[menu.titleIndex], this.titleX, titleY, Graphics.VCENTER | Graphics.LEFT);
                }
                // The panel is 10 pixels taller than the items but is cut to end 2 pixels above
                // the soft key bar. With top 70, screen 320, bar 18 and items 260 high, 70 + 5 +
                // 260 exceeds 300, so the height becomes 320 - 70 - 18 - 2 + 10 = 240.
                int panelHeight = this.menuHeight + 10;
                if (menu.top + 5 + this.menuHeight > KeyPoller.screenHeight - softKeyHeight - 2) {
                    panelHeight = KeyPoller.screenHeight - menu.top - softKeyHeight - 2 + 10;
                }
                drawPanel(painter, (KeyPoller.screenWidth - menu.width >> 1) - 10, menu.top - 5, menu.width + 20, panelHeight);
            }
        }
    }

    /**
     * Advances any slide by one step before the base class draws the menu, then adds overlays:
     * result text, the level grid or award markers.
     */
    protected final void paintMenu(Menu menu) {
        frameCounter++;
        if (menu == null) {
            return;
        }
        Painter painter;
        (painter = Platform.getPainter()).setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
        // In mode 1 each frame hides transitionSpeed more items and moves the title right; in mode
        // 3 it reveals items and moves the title left down to 12. countVisibleItems keeps
        // menuHeight in step so the panel resizes with the items.
        if (this.transitionMode != 0) {
            boolean finished;
            if (this.transitionMode == 1) {
                this.transitionSteps -= this.transitionSpeed;
                if (this.transitionSteps <= 0) {
                    this.switchMenu();
                    finished = true;
                } else {
                    this.titleX += this.transitionStride * this.transitionSpeed;
                    this.activeMenu.visibleCount -= this.transitionSpeed;
                    this.countVisibleItems(true, true, this.activeMenu);
                    finished = false;
                }
            } else if (this.transitionMode == 3) {
                this.transitionSteps -= this.transitionSpeed;
                if (this.transitionSteps <= 0) {
                    this.endTransition();
                    finished = true;
                } else {
                    this.titleX -= this.transitionStride * this.transitionSpeed;
                    if (this.titleX < 12) {
                        this.titleX = 12;
                    }
                    this.activeMenu.visibleCount += this.transitionSpeed;
                    if (this.activeMenu.visibleCount > this.activeMenu.items.size()) {
                        this.activeMenu.visibleCount = this.activeMenu.items.size();
                    }
                    this.countVisibleItems(true, true, this.activeMenu);
                    finished = false;
                }
            } else {
                finished = false;
            }
            // After a phase ends, activeMenu may be a different menu than the one passed in, so
            // that menu is painted instead.
            if (finished && (menu = this.activeMenu) == null) {
                return;
            }
        }
        super.paintMenu(menu);
        if (this.activeMenu == this.resultMenu) {
            // A result other than 1, 4 or 5 shows helpLines in a panel at the top. The panel
            // height is n lines plus half-line gaps plus 20: three lines of height 12 give 36 + 12
            // + 20 = 68.
            if (InputHandler.outcome != 1 && InputHandler.outcome != 4 && InputHandler.outcome != 5) {
                if (helpLines != null) {
                    int lineHeight = TextRenderer.fontHeight(3);
                    drawPanel(painter, 10, 10, KeyPoller.screenWidth - 20, helpLines.length * lineHeight + (helpLines.length - 1) * (lineHeight >> 1) + 20);
                    int y = 20;
                    for (int line = 0; line < helpLines.length; line++) {
                        TextRenderer.drawString(3, helpLines[line], KeyPoller.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
                        y += lineHeight * 3 / 2;
                    }
                }
            } else {
                String title = labels[0][9];
                // Otherwise a heading is centred in the space above the result menu: with top 70
                // and font height 14, y = (70 - 5 - 14) >> 1 = 25.
                int y = this.resultMenu.top - 5 - TextRenderer.fontHeight(3) >> 1;
                drawPanel(painter, 10, 10, KeyPoller.screenWidth - 20, this.resultMenu.top - 20 - 5);
                TextRenderer.drawString(3, title, KeyPoller.screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
        }
        if (menu == this.levelGridMenu) {
            int rowY = this.gridY;
            int cell = 0;
            int selected = this.cursorRow * this.columns + this.cursorColumn;
            // Each digit strip holds ten equally wide digits, so one digit is a tenth of the image
            // width.
            int unlockedDigitWidth = KeyPoller.imageWidth(14) / 10;
            int lockedDigitWidth = KeyPoller.imageWidth(15) / 10;
            int digitHeight = KeyPoller.imageHeight(14);
            int titleY = KeyPoller.imageHeight(11) >> 1;
            painter.drawImage(KeyPoller.getImage(10), 0, titleY, Graphics.VCENTER | Graphics.LEFT);
            // The heading shows the cell number within the tier, counting from 1; the first cell
            // of tier 1 reads as 1 although its level index is 16.
            TextRenderer.drawString(3, new StringBuffer().append(KeyPoller.texts[52]).append(" ").append(selected + 1).toString(), this.levelGridMenu.left, titleY, Graphics.VCENTER | Graphics.LEFT);
            switch (levelModes[selected + this.firstLevel]) {
                case 0:
                    painter.drawImage(KeyPoller.getImage(11), KeyPoller.screenWidth - 10, 0, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 1:
                    painter.drawImage(KeyPoller.getImage(12), KeyPoller.screenWidth - 10, 0, Graphics.TOP | Graphics.RIGHT);
                    break;
                case 2:
                    painter.drawImage(KeyPoller.getImage(13), KeyPoller.screenWidth - 10, 0, Graphics.TOP | Graphics.RIGHT);
                    break;
                default:
                    break;
            }
            // Draws one row per pass. The inner loop stops at the column count or at the last
            // cell, and once every cell is drawn the selector and confirm image are painted and
            // the loop exits.
            while (true) {
                int column = 0;
                int cellX = this.gridX;
                do {
                    int digitStrip;
                    int digitWidth;
                    if (cell + this.firstLevel <= unlockedLevels) {
                        digitStrip = 14;
                        digitWidth = unlockedDigitWidth;
                    } else {
                        digitStrip = 15;
                        digitWidth = lockedDigitWidth;
                    }
                    if (cell + 1 == 11) {
                        // "11" is drawn as two separate ones
                        Blitter.drawNumber(KeyPoller.getImage(digitStrip), 1, 1, cellX - 2, rowY - (digitHeight >> 1), 0, false);
                        Blitter.drawNumber(KeyPoller.getImage(digitStrip), 1, 1, cellX + 6, rowY - (digitHeight >> 1), 0, false);
                    } else {
                        // Numbers are nudged right by width: 1 by 3 pixels, 2 to 9 by half a
                        // digit, 10 and above by half a digit plus 3. With digits 8 wide, 5 is
                        // drawn at cellX + 4 and 14 at cellX + 7.
                        Blitter.drawNumber(KeyPoller.getImage(digitStrip), cell + 1, cell + 1 < 10 ? 1 : 2,
                                cellX + (cell + 1 == 1 ? 3 : cell + 1 < 10 ? digitWidth >> 1 : (digitWidth >> 1) + 3), rowY - (digitHeight >> 1), 0,
                                false);
                    }
                    cellX += this.cellWidth;
                    cell++;
                    column++;
                } while (column < this.columns && cell < this.cellCount);
                rowY += this.cellHeight;
                if (cell >= this.cellCount) {
                    if (selectorSprite != null) {
                        selectorSprite.moveTo(this.gridX + this.cursorColumn * this.cellWidth, this.gridY + this.cursorRow * this.cellHeight);
                        selectorSprite.update();
                    } else {
                        // four dots circling around the selected cell
                        int half = KeyPoller.imageHeight(18) >> 1;
                        int centerX = this.gridX + this.cursorColumn * this.cellWidth;
                        int centerY = this.gridY + this.cursorRow * this.cellHeight;
                        // The four dots are 18 degrees apart on a circle of radius 19 around the
                        // cell, and each uses its own frame of image 18.
                        if ((spinAngle += 12) >= 360) {
                            spinAngle = 0;
                        }
                        for (int dot = 0; dot < 4; dot++) {
                            int angle;
                            if ((angle = spinAngle + dot * 18) >= 360) {
                                angle -= 360;
                            }
                            Util.toCartesian(angle, 19);
                            Blitter.drawFrame(KeyPoller.getImage(18), Util.cartesianX + centerX - half, Util.cartesianY + centerY - half, 4, 1, dot, 0);
                        }
                    }
                    painter.setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
                    // The confirm image appears only when the cell under the cursor can be
                    // started.
                    if (this.firstLevel + selected <= unlockedLevels) {
                        painter.drawImage(KeyPoller.getImage(7), 1, KeyPoller.screenHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
                    }
                    break;
                }
            }
        }
        if (menu == this.awardsMenu) {
            this.paintAwards(painter);
        }
    }

    /**
     * Draws a marker at x = 16 beside each visible award row: image 17 while progress is 0, the
     * progress number while below target, and image 16 once finished. It then draws the
     * description panel.
     */
    private void paintAwards(Painter painter) {
        int halfLine = TextRenderer.fontHeight(1) >> 1;
        int y = 15;
        int bottom = this.awardsMenu.top;
        // While a slide clips the menu, only the revealed items get markers.
        int end = this.awardsMenu.clipped ? this.awardsMenu.visibleCount : this.awardsMenu.items.size();
        for (int index = this.awardsMenu.firstVisible; index < end; index++) {
            MenuItem item;
            int step = (item = (MenuItem) this.awardsMenu.items.elementAt(index)).getHeight() + item.gap;
            // Stops at the first item that would reach past the bottom of the menu area.
            if (this.awardsMenu.top + this.awardsMenu.height < bottom + step - item.gap) {
                break;
            }
            bottom += step;
            byte award = item.id;
            if (awardProgress[award] == 0) {
                painter.drawImage(KeyPoller.getImage(17), 16, y + halfLine, Graphics.HCENTER | Graphics.VCENTER);
            } else if (awardProgress[award] < awardTargets[award]) {
                byte shown = awardProgress[award];
                // Award 6 stores its chain as bits, so it shows 1 or 2 depending on whether bit
                // 0x20 marks a second level in a row.
                if (award == 6) {
                    shown = (shown & 0x20) == 0 ? (byte) 1 : (byte) 2;
                }
                TextRenderer.drawString(1, new StringBuffer().append("").append(shown).toString(), 16, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                painter.setColor(65280);
                painter.drawImage(KeyPoller.getImage(16), 16, y + halfLine, Graphics.HCENTER | Graphics.VCENTER);
            }
            y += step;
        }
        // The description panel is left out during a slide.
        if (this.transitionMode != 0) {
            return;
        }
        drawPanel(painter, -2, KeyPoller.screenHeight - 109, KeyPoller.screenWidth + 4, 84);
        drawHelpText();
    }

    /**
     * Black screen with the title background image if loaded, and the loading text along the
     * bottom edge.
     */
    protected final void paintWaitScreen() {
        Painter painter;
        (painter = Platform.getPainter()).setColor(0);
        painter.fillRect(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
        if (KeyPoller.getImage(3) != null) {
            painter.drawImage(KeyPoller.getImage(3), KeyPoller.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        }
        TextRenderer.drawString(0, KeyPoller.texts[16], KeyPoller.screenWidth >> 1, KeyPoller.screenHeight - 1, Graphics.BOTTOM | Graphics.HCENTER);
    }

    protected final void paintLoadingScreen(Painter painter) {
        painter.setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
        painter.setColor(0);
        painter.fillRect(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
        int spriteY = KeyPoller.screenHeight / 3;
        int textY = (KeyPoller.screenHeight << 1) / 3;
        // Level 1 shows the hint prepared when it was started, so the sprite and text move up to
        // make room.
        if (InputHandler.currentLevel == 1) {
            spriteY = KeyPoller.screenHeight >> 2;
            textY = KeyPoller.screenHeight >> 1;
            drawHelpText();
        }
        if (loadingSprite != null) {
            loadingSprite.moveTo(KeyPoller.screenWidth >> 1, spriteY);
            loadingSprite.update();
        }
        TextRenderer.drawString(0, KeyPoller.texts[16], KeyPoller.screenWidth >> 1, textY, Graphics.BOTTOM | Graphics.HCENTER);
    }

    /**
     * Maps levels 0–15, 16–31 and 32 upward to tiers 0, 1 and 2, matching the ranges showLevelGrid
     * uses.
     */
    private static int currentDifficulty() {
        if (InputHandler.currentLevel < 16) {
            return 0;
        }
        if (InputHandler.currentLevel < 32) {
            return 1;
        }
        return 2;
    }

    /**
     * Sets the grid for a tier: tiers 0 and 1 have 16 cells in 4 columns starting at levels 0 and
     * 16, and tier 2 has 9 cells in 3 columns starting at level 32. Any other value keeps the
     * previous column count.
     */
    private void showLevelGrid(int difficulty) {
        this.firstLevel = 0;
        this.cellCount = 16;
        switch (difficulty) {
            case 0:
                this.cellCount = 16;
                this.columns = 4;
                this.firstLevel = 0;
                break;
            case 1:
                this.cellCount = 16;
                this.columns = 4;
                this.firstLevel = 16;
                break;
            case 2:
                this.cellCount = 9;
                this.columns = 3;
                this.firstLevel = 32;
                break;
            default:
                break;
        }
        this.gridX = this.levelGridMenu.left + 20;
        // Spacing divides the width between the outermost cells by columns - 1, so the first and
        // last columns sit gridX from each edge. For a 240-pixel screen, gridX = 28 and cellWidth
        // = (240 - 56) / 3 = 61.
        this.cellWidth = (KeyPoller.screenWidth - 2 * this.gridX) / (this.columns - 1);
        this.gridY = this.levelGridMenu.top + 20;
        int exactRows = this.cellCount % this.columns == 0 ? 1 : 0;
        // Likewise the height less 40 is split into rows - 1 gaps: 16 cells in 4 columns give 3,
        // so a 260-pixel grid gets 220 / 3 = 73.
        this.cellHeight = (this.levelGridMenu.height - 40) / (this.cellCount / this.columns - exactRows);
        // selectedLevel becomes a cell index within the tier; a level past the tier falls back to
        // cell 0.
        this.selectedLevel -= this.firstLevel;
        if (this.selectedLevel >= this.cellCount) {
            this.selectedLevel = 0;
        }
        this.cursorRow = this.selectedLevel / this.columns;
        this.cursorColumn = this.selectedLevel - this.cursorRow * this.columns;
        this.levelGridMenu.layout();
        this.showMenu(this.levelGridMenu);
    }

    /**
     * Lists every level's best score as "level n   score", numbered from 1, in a text menu with a
     * back item to the title.
     */
    private void showScores() {
        Menu menu;
        (menu = KeyPoller.createTextMenu()).anchor = Graphics.TOP | Graphics.HCENTER;
        menu.left = KeyPoller.screenWidth >> 1;
        menu.backItem = this.mainBackButton;
        menu.titleIndex = 33;
        for (int index = 0; index < highScores.length; index++) {
            menu.addText(new StringBuffer().append(KeyPoller.texts[52]).append(" ").append(index + 1).append("   ").append(highScores[index])
                    .toString());
        }
        menu.layout();
        showMenu(menu);
    }

    private static boolean isAwardFinished(int award) {
        if (awardProgress[award] >= awardTargets[award]) {
            return true;
        }
        return false;
    }

    /**
     * Updates one award from the statistics of the level just won and returns true only on the
     * call that finishes it; awards already finished are skipped. Most cases jump progress to
     * target + 1 when their counter reaches the target.
     */
    private static boolean updateAward(int award) {
        if (isAwardFinished(award)) {
            return false;
        }
        byte target = awardTargets[award];
        switch (award) {
            case 0:
                if (Level.bonusCatches >= target) {
                    // Progress is set to target + 1, above the threshold isAwardFinished tests, so
                    // an award reports true only on the call that finishes it and is skipped
                    // afterwards.
                    awardProgress[award] = (byte) (target + 1);
                }
                break;
            case 1:
                if (Level.useCount >= target) {
                    awardProgress[award] = (byte) (target + 1);
                }
                break;
            case 2:
                if (Level.hitCount >= target) {
                    awardProgress[award] = (byte) (target + 1);
                }
                break;
            case 3:
                // This case needs strictly more than the target.
                if (Level.ballCount > target) {
                    awardProgress[award] = (byte) (target + 1);
                }
                break;
            case 4:
                {
                    int level;
                    // Below level 10, progress records the newest level + 1 whenever that level is
                    // the one just won. From level 10 on, the award completes at target + 1.
                    if ((level = InputHandler.currentLevel) < 10 && level == unlockedLevels) {
                        awardProgress[award] = (byte) (level + 1);
                        break;
                    }
                    if (level >= 10) {
                        awardProgress[award] = (byte) (target + 1);
                    }
                    break;
                }
            case 5:
                // Needs more than ten times the target in energy earned.
                if (Level.energyEarned > target * 10) {
                    awardProgress[award] = (byte) (target + 1);
                }
                break;
            case 6:
                if (Level.targetCount <= 0) {
                    // low bits keep the last level + 1, bit 0x20 marks a second level in a row
                    byte stored;
                    int lastLevel = (stored = awardProgress[award]) & 0x1f;
                    int repeated = stored & 0x20;
                    byte next;
                    // The chain counts consecutive levels. Winning level 4 with no targets left
                    // stores 5; winning level 5 next matches the stored 5 and stores 0x20 | 6;
                    // winning level 6 then stores 127, the target. Any other level restarts the
                    // chain, and a level with targets left clears it.
                    if (lastLevel != 0 && lastLevel == InputHandler.currentLevel) {
                        if (repeated == 0) {
                            next = (byte) (0x20 | InputHandler.currentLevel + 1 & 0x1f);
                        } else {
                            next = 127;
                        }
                    } else {
                        next = (byte) (InputHandler.currentLevel + 1 & 0x1f);
                    }
                    awardProgress[award] = next;
                    break;
                }
                awardProgress[award] = 0;
                break;
            case 7:
                // Completes only when the chain count is exactly zero.
                if (Level.chainCount == 0) {
                    awardProgress[award] = (byte) (target + 1);
                }
                break;
            case 8:
                if (Level.shotCount >= target) {
                    awardProgress[award] = (byte) (target + 1);
                }
                break;
            default:
                break;
        }
        if (isAwardFinished(award)) {
            return true;
        }
        return false;
    }

    /**
     * Each new game is a Level instance.
     */
    protected final InputHandler createGame() {
        return new Level();
    }

    /**
     * Runs when a game hands control back. Outcome 3 returns to the title, outcome 1 (won) and 2
     * (lost) build the result menu, and any other outcome reopens the grid at the level just
     * played. Images and sprites released for play are loaded again first.
     */
    protected final void showScreenLater() {
        super.showScreenLater();
        loadMenuImages();
        loadSprites();
        if (InputHandler.outcome == 3) {
            showMenu(this.titleMenu);
        } else if (InputHandler.outcome != 1 && InputHandler.outcome != 2 && InputHandler.outcome != 4) {
            this.selectedLevel = InputHandler.currentLevel;
            this.showLevelGrid(currentDifficulty());
        } else {
            int result = InputHandler.outcome;
            String text = "";
            if (result == 1) {
                String scoreLine = new StringBuffer().append(text).append(KeyPoller.texts[35]).append(": ").append(Level.scoreTotal).toString();
                // The best line is built before the high score is updated, so it shows the
                // previous best.
                text = new StringBuffer().append(scoreLine).append("|").append(KeyPoller.texts[68]).append(": ").append(highScores[InputHandler.currentLevel])
                        .toString();
                if (Level.scoreTotal > highScores[InputHandler.currentLevel]) {
                    highScores[InputHandler.currentLevel] = Level.scoreTotal;
                }
                boolean headerAdded = false;
                // Every award is updated after a win; the first newly finished one adds a heading,
                // and each one adds its name on its own line.
                for (int award = 0; award < awardProgress.length; award++) {
                    if (updateAward(award)) {
                        if (!headerAdded) {
                            text = new StringBuffer().append(text).append("|||").append(labels[0][17]).append("|").toString();
                            headerAdded = true;
                        }
                        text = new StringBuffer().append(text).append("|").append(labels[1][award]).toString();
                    }
                }
            } else if (result == 2) {
                // A loss sets a positive target count so award 6's chain is cleared, and the loss
                // message goes into helpLines for the overlay in paintMenu.
                Level.targetCount = 99;
                updateAward(6);
                helpLines = Menu.wrapText(labels[0][10], KeyPoller.screenWidth - 40, 3);
            }
            // Only winning the newest level unlocks the next one; outcome 4 then makes the OK item
            // start that level directly.
            if (InputHandler.currentLevel == unlockedLevels && InputHandler.outcome == 1) {
                unlockedLevels++;
                InputHandler.outcome = 4;
            }
            // The demo never unlocks past level 2.
            if (KeyPoller.isDemo && unlockedLevels >= 2) {
                unlockedLevels = 2;
            }
            this.saveRecord(0);
            int resultHeight = Blitter.availableHeight(70, 30);
            Menu menu = new Menu(KeyPoller.screenWidth - 40, resultHeight);
            // 0x20010 includes 0x20000 and 0x10000, so the result menu has no title and no slide;
            // a loss also adds 0x40000, which removes the panel because the overlay draws its own.
            menu.flags |= 0x20010;
            menu.flags |= result == 2 ? 262144 : 0;
            menu.left = KeyPoller.screenWidth >> 1;
            menu.top = 70;
            menu.anchor = Graphics.TOP | Graphics.HCENTER;
            menu.addText(text);
            menu.okItem = this.nextLevelOkButton;
            menu.layout();
            menu.listener = this;
            // Reaching 16, 32 or 41 unlocked levels completes a tier: an extra message is added
            // and outcome 5 sends OK back to the title. Otherwise a back item is added, except
            // after demo level 2.
            if (InputHandler.outcome == 4) {
                if (unlockedLevels == 16) {
                    menu.addText(new StringBuffer().append("|").append(labels[0][12]).toString());
                    menu.addText(new StringBuffer().append("|").append(labels[0][13]).toString());
                    InputHandler.outcome = 5;
                } else if (unlockedLevels == 32) {
                    menu.addText(new StringBuffer().append("|").append(labels[0][14]).toString());
                    InputHandler.outcome = 5;
                } else if (unlockedLevels == 41) {
                    menu.addText(new StringBuffer().append("|").append(labels[0][15]).toString());
                    InputHandler.outcome = 5;
                } else if (!KeyPoller.isDemo || InputHandler.currentLevel != 2) {
                    menu.backItem = this.resultBackButton;
                }
            }
            this.resultMenu = menu;
            this.showMenu(this.resultMenu);
        }
        // Pending keys are cleared and the time recorded, so the OK item ignores presses during
        // the next 999 ms.
        KeyPoller.pressedKeys = 0;
        this.resultShownAt = Platform.currentTime();
    }

    /**
     * Shows the per-language upsell text, or message if given. When a link exists, the confirm
     * button is labelled by text 75 when quitting and text 72 otherwise, and dialogActive makes
     * confirming end the app after opening the link.
     */
    private void showDialog(MenuItem backItem, String message, boolean quitting) {
        String link = KeyPoller.upsellLinks[KeyPoller.languageIndex];
        String text = message == null ? KeyPoller.upsellTexts[KeyPoller.languageIndex] : message;
        if (link != null) {
            if (quitting) {
                this.linkButton = KeyPoller.makeTextButton(75, KeyPoller.texts);
            } else {
                this.linkButton = KeyPoller.makeTextButton(72, KeyPoller.texts);
            }
            this.pendingLink = link;
            this.linkMenu = this.buildLinkMenu(text, this.linkButton, backItem);
            dialogActive = true;
            this.showMenu(this.linkMenu);
            return;
        }
        this.showMenu(this.buildLinkMenu(text, null, backItem));
    }

    /**
     * Advances the splash by stage on each tick and returns true only when it is finished. Stage 0
     * loads the first image, stage 1 waits 2000 ms and swaps in the language splash, and stage 2
     * waits 2000 ms and fills the progress bar.
     */
    protected final boolean splashStep(int tick) {
        super.splashStep(tick);
        int elapsed = (int) Platform.currentTime() - this.splashStart;
        switch (this.splashStage) {
            case 0:
                this.splashStage = 1;
                this.splashImage = Platform.loadImage("/br0");
                Platform.repaint();
                this.splashStart = (int) Platform.currentTime();
                return false;
            case 1:
                if (elapsed > 2000) {
                    // The language splash is loaded only for a valid language index; otherwise the
                    // first image stays on screen.
                    if (KeyPoller.languageCodes != null && KeyPoller.languageIndex >= 0 && KeyPoller.languageIndex < KeyPoller.languageCodes.length) {
                        this.splashImage = null;
                        if (KeyPoller.languageCodes[KeyPoller.languageIndex].toLowerCase().equals("us")) {
                            this.splashImage = Platform.loadImage("/splash_us");
                        } else {
                            this.splashImage = Platform.loadImage("/splash_eu");
                        }
                    }
                    this.splashStage = 2;
                    KeyPoller.loadProgress = 0;
                    Platform.repaint();
                    this.splashStart = (int) Platform.currentTime();
                }
                return false;
            case 2:
                Platform.repaint();
                // After the wait, progress rises by 2 per tick while key bit 0x400 is set, so ten
                // such ticks reach 20 and end the splash.
                if (elapsed > 2000 && (KeyPoller.keyBits & 0x400) != 0) {
                    if (KeyPoller.loadProgress < 20) {
                        KeyPoller.loadProgress += 2;
                        return false;
                    }
                    this.splashImage = null;
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    /**
     * In the demo the start screen is a question with a continue item and a quit back item;
     * 0x30000 removes its title and slide. Otherwise the base start menu is used.
     */
    protected final Menu buildStartMenu() {
        if (KeyPoller.isDemo) {
            this.continueButton = new MenuItem(4, KeyPoller.getImage(7));
            Menu menu = this.buildYesNoMenu(this.continueButton, null, labels[0][11]);
            menu.flags |= 0x30000;
            menu.backItem = this.quitButton;
            return menu;
        }
        return super.buildStartMenu();
    }

    /**
     * Stage 1 centres the splash on a solid fill; stage 2 draws the language splash at the top
     * with a progress bar near the bottom edge.
     */
    protected final void paintSplash() {
        if (this.splashImage == null) {
            return;
        }
        Painter painter;
        (painter = Platform.getPainter()).setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
        switch (this.splashStage) {
            case 1:
                {
                    if (this.splashImage != null) {
                        Painter background;
                        (background = Platform.getPainter()).setColor(2377373);
                        background.setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
                        background.fillRect(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
                        background.drawImage(this.splashImage, KeyPoller.screenWidth / 2, KeyPoller.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    return;
                }
            case 2:
                {
                    if (this.splashImage != null) {
                        painter.setColor(0);
                        painter.fillRect(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
                        painter.drawImage(this.splashImage, KeyPoller.screenWidth / 2, 0, Graphics.TOP | Graphics.HCENTER);
                    }
                    int barWidth;
                    // The bar is 80% of the screen wide and fills in proportion to loadProgress
                    // out of 20: a 240-pixel screen gives 192 pixels, half full at progress 10.
                    int filled = Math.min(barWidth = 80 * KeyPoller.screenWidth / 100, barWidth * KeyPoller.loadProgress / 20);
                    int centerX = KeyPoller.screenWidth / 2;
                    int y = KeyPoller.screenHeight - 4;
                    Painter bar;
                    (bar = Platform.getPainter()).setClip(0, 0, KeyPoller.screenWidth, KeyPoller.screenHeight);
                    int left = centerX - (barWidth + 2) / 2;
                    y -= 6;
                    bar.setColor(0);
                    // A black box one pixel larger on each side frames the four one-pixel rows
                    // drawn below it.
                    bar.fillRect(left - 1, y - 1, barWidth + 2, 6);
                    for (int row = 0; row < 4; row++) {
                        if (filled > 1) {
                            bar.setColor(BAR_COLORS[row]);
                            bar.drawLine(left, y, left + filled - 1, y);
                        }
                        if (filled < barWidth) {
                            bar.setColor(BAR_SHADOW[row]);
                            bar.drawLine(left + filled, y, left + barWidth - 1, y);
                        }
                        y++;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Reads resource "i" plus the number: one byte is skipped, then a short length and that many
     * image bytes. A length of 0 leaves the slot unchanged.
     */
    public static void loadPackedImage(int slot, int resource) {
        DataReader reader;
        (reader = Platform.openResourceStream(new StringBuffer().append("i").append(resource).toString())).readByte();
        short length;
        if ((length = reader.readShort()) == 0) {
            return;
        }
        byte[] data = new byte[length];
        reader.readFully(data);
        KeyPoller.setImage(slot, Platform.createImage(data, 0, data.length));
    }

    /**
     * Fills a translucent box whose last ten rows each lose one more pixel on the right: with
     * width 100 those rows are 99 down to 90 pixels wide.
     */
    private static void drawPanel(Painter painter, int x, int y, int width, int height) {
        fillTranslucent(painter, x, y, width, height - 10);
        // the last ten lines get shorter to form a slanted corner
        int inset = 1;
        for (int line = y + height - 10; line < y + height; line++) {
            fillTranslucent(painter, x, line, width - inset++, 1);
        }
    }

    private static void fillTranslucent(Painter painter, int x, int y, int width, int height) {
        // The top byte sets alpha to 150, so the fill is partly see-through.
        int color = 0xa0a | 10 << 16 | 150 << 24;
        // The host's drawRGB does not clip, so the rows are cut to the screen here.
        if (x < 0) {
            width += x;
            x = 0;
        }
        width = Math.min(width, KeyPoller.screenWidth - x);
        int[] row = new int[width];
        for (int index = 0; index < row.length; index++) {
            row[index] = color;
        }
        for (int line = 0; line < height; line++) {
            painter.graphics.drawRGB(row, 0, width, x, y + line, width, 1, true);
        }
    }

    /**
     * Slides the current menu out before switching, unless there is no current or pending menu or
     * the current menu has flag 0x20000, 0x40000 or 0x10000; those cases switch at once.
     */
    public final void showMenu(Menu menu) {
        this.pendingMenu = menu;
        if (this.activeMenu != null && this.pendingMenu != null && (this.activeMenu.flags & 0x20000) == 0 && (this.activeMenu.flags & 0x40000) == 0
                && (this.activeMenu.flags & 0x10000) == 0) {
            // slide the current menu out before switching
            this.transitionMode = 1;
            // The slide-out length is the number of items that fit; with none, the switch happens
            // immediately.
            this.transitionSteps = this.countVisibleItems(true, false, this.activeMenu);
            if (this.transitionSteps == 0) {
                this.switchMenu();
                return;
            }
            this.activeMenu.visibleCount = this.transitionSteps;
            this.activeMenu.clipped = true;
            // With 8 items on a 240-pixel screen, the stride is 228 / 8 = 28 and the steps become
            // 9. Speed is 2 for more than 5 items and 3 for more than 11, so the 8-item menu
            // switches on the fifth frame (9, 7, 5, 3, 1, -1).
            this.transitionStride = (KeyPoller.screenWidth - 12) / this.transitionSteps;
            this.transitionSteps++;
            this.transitionSpeed = 1;
            if (this.transitionSteps - 1 > 5) {
                this.transitionSpeed = 2;
            }
            if (this.transitionSteps - 1 > 11) {
                this.transitionSpeed = 3;
                return;
            }
        } else {
            this.switchMenu();
        }
    }

    /**
     * Hands the pending menu to the base class and, unless the new active menu has flag 0x20000,
     * 0x40000 or 0x10000, starts the slide-in with no items shown; otherwise the transition ends
     * at once.
     */
    private void switchMenu() {
        Menu next = this.pendingMenu;
        this.pendingMenu = null;
        super.showMenu(next);
        if (this.activeMenu != null && (this.activeMenu.flags & 0x20000) == 0 && (this.activeMenu.flags & 0x40000) == 0 && (this.activeMenu.flags & 0x10000) == 0) {
            // slide the new menu in
            this.transitionMode = 3;
            this.transitionSteps = this.countVisibleItems(false, false, this.activeMenu);
            this.menuHeight = 0;
            this.activeMenu.visibleCount = 0;
            this.activeMenu.clipped = true;
            this.transitionSteps++;
            this.transitionStride = (KeyPoller.screenWidth - 12) / this.transitionSteps;
            // The title starts one full run to the right: 8 items give 9 steps, a stride of 228 /
            // 9 = 25 and a start x of 12 + 225 = 237.
            this.titleX = 12 + this.transitionSteps * this.transitionStride;
            this.transitionSpeed = 1;
            if (this.transitionSteps - 1 > 5) {
                this.transitionSpeed = 2;
            }
            if (this.transitionSteps - 1 > 11) {
                this.transitionSpeed = 3;
                return;
            }
        } else {
            this.endTransition();
        }
    }

    /**
     * Finishes a slide. The title goes back to 12, menuHeight becomes the total height of all
     * items capped at the menu height, clipping is turned off and the mode returns to 0.
     */
    private void endTransition() {
        this.titleX = 12;
        if (this.activeMenu != null) {
            Menu menu = this.activeMenu;
            int size = menu.items.size();
            int total = 0;
            for (int index = 0; index < size; index++) {
                MenuItem item = (MenuItem) menu.items.elementAt(index);
                total += item.getHeight() + item.gap;
            }
            if (total >= menu.height) {
                total = menu.height;
            }
            this.menuHeight = total;
            this.activeMenu.clipped = false;
        }
        this.transitionMode = 0;
    }

    /**
     * Counts items from the first while their heights and gaps fit in menu.height, up to either
     * the visible count or all items. With storeHeight, the height used is saved in menuHeight.
     */
    private int countVisibleItems(boolean storeHeight, boolean visibleOnly, Menu menu) {
        if (menu == null) {
            return 0;
        }
        int count = 0;
        int limit = visibleOnly ? menu.visibleCount : menu.items.size();
        int used;
        MenuItem item;
        for (used = 0; count < limit && used <= menu.height; used += item.getHeight() + item.gap, count++) {
            item = (MenuItem) menu.items.elementAt(count);
        }
        // The loop adds the item that overflows before stopping, so it is removed again. With
        // height 100 and items of 35 each, the loop ends at 105 with 3 items and this reduces it
        // to 2 items and 70.
        if (used > menu.height && count > 0 && limit > 0) {
            count--;
            MenuItem last = (MenuItem) menu.items.elementAt(count);
            used -= last.getHeight() + last.gap;
        }
        if (storeHeight) {
            this.menuHeight = used;
        }
        return count;
    }
}
