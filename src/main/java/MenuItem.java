/**
 * One entry of a menu: a text (fixed, or an index into a string table that is read when it is
 * painted, so it follows a language change), an option that cycles through text labels, or a
 * soft-key picture.
 */
public final class MenuItem {

    static final int FONT = 1;

    public byte id;
    public int value;
    public int labelIndex = -1;
    public int gap = 4;
    public short shiftX;
    boolean selectable = true;
    Menu menu;
    Menu target;
    final Picture picture;
    private String text;
    private String[] lines;
    private String[] table;
    private int tableIndex;
    private int[] options;

    /**
     * Kind 4 is a soft-key item shown by its picture.
     */
    public MenuItem(int kind, Picture picture) {
        this.picture = picture;
    }

    /**
     * An option: the value indexes labels, each a text number, and the item shows the text at
     * labelIndex before it.
     */
    public MenuItem(int kind, int[] labels) {
        this.picture = null;
        this.options = labels;
    }

    public MenuItem(int kind, int textIndex) {
        // The text is read from KeyPoller.texts at paint time, not copied here.
        this(KeyPoller.texts, textIndex);
    }

    MenuItem(String[] table, int index) {
        this.picture = null;
        this.table = table;
        this.tableIndex = index;
    }

    MenuItem(String text) {
        this.picture = null;
        this.text = text;
    }

    MenuItem(String[] lines) {
        this.picture = null;
        this.lines = lines;
    }

    /**
     * Options step to the next label, and from the last back to the first.
     */
    void cycle(int step) {
        if (options != null) {
            // Adding options.length keeps a step of -1 from going negative: with 3 labels, (0 - 1
            // + 3) % 3 is 2.
            value = (value + step + options.length) % options.length;
        }
    }

    String getText() {
        if (options != null) {
            // options holds indexes into KeyPoller.texts, read on every call, so the label follows
            // a language change.
            String label = KeyPoller.texts[options[value]];
            return labelIndex < 0 ? label : KeyPoller.texts[labelIndex] + ": " + label;
        }
        if (table != null) {
            return table[tableIndex];
        }
        if (text == null) {
            // A multi-line item reads as its lines joined by spaces.
            StringBuffer joined = new StringBuffer(lines[0]);
            for (int line = 1; line < lines.length; line++) {
                joined.append(' ').append(lines[line]);
            }
            return joined.toString();
        }
        return text;
    }

    private String[] getLines() {
        // Only items built from lines take more than one line. Every other text item is one line,
        // however long it is.
        return lines != null ? lines : new String[] {getText()};
    }

    public int getHeight() {
        if (picture != null) {
            return picture.image.getHeight();
        }
        // Each line takes the font height plus 2 pixels, the same step that paint moves down by.
        return getLines().length * (TextRenderer.fontHeight(FONT) + 2);
    }

    /**
     * Draws the item at y in its menu, centred on menu.left or, with anchor 20, from it; a
     * selected item of a menu with flag 0x20 gets a bar behind it.
     */
    public void paint(Painter painter, int y) {
        // shiftX moves this item alone off the menu's x.
        int x = menu.left + shiftX;
        if ((menu.flags & 0x20) != 0 && menu.selectedItem == this) {
            painter.setColor(0x2d6db5);
            // With anchor 20 (LEFT|TOP) the bar starts 2 pixels left of x. Otherwise x is the
            // centre, so the bar starts half the width plus 2 to the left. It is width + 4 wide
            // and starts one pixel above y.
            painter.fillRect(menu.anchor == 20 ? x - 2 : x - (menu.width >> 1) - 2, y - 1, menu.width + 4, getHeight());
        }
        if (picture != null) {
            painter.drawImage(picture, x, y, menu.anchor);
            return;
        }
        String[] shown = getLines();
        for (int line = 0; line < shown.length; line++) {
            TextRenderer.drawString(FONT, shown[line], x, y, menu.anchor);
            y += TextRenderer.fontHeight(FONT) + 2;
        }
    }
}
