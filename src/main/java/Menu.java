import java.util.Vector;

/**
 * A menu: its items, the soft-key items okItem and backItem, where it stands on the screen and
 * which part of it is shown. listener gets the chosen items.
 */
public final class Menu {

    /**
     * An item belongs to the last menu it was added to, because add sets item.menu.
     */
    public Vector items = new Vector();
    public int flags;
    public int titleIndex = -1;
    public String[] titles = KeyPoller.texts;
    public MenuItem backItem;
    public MenuItem okItem;
    public MenuItem selectedItem;
    public KeyPoller listener = KeyPoller.mainInstance;
    public int left;
    public int top;
    public int width;
    public int height;
    public int viewHeight;
    // 17 centres the items on left, 20 aligns them to it.
    public int anchor = 17;
    public int visibleCount;
    public int firstVisible;
    public boolean clipped;

    public Menu(int width, int height) {
        this.width = width;
        this.height = height;
        this.viewHeight = height;
        // left is the horizontal middle of the screen, which the default anchor 17 (HCENTER|TOP)
        // centres the items on.
        this.left = KeyPoller.screenWidth >> 1;
    }

    public void add(MenuItem item) {
        items.addElement(item);
        item.menu = this;
    }

    /**
     * Adds the text wrapped to the menu width as one item that cannot be selected.
     */
    public void addText(String text) {
        MenuItem item = new MenuItem(wrapText(text, width, MenuItem.FONT));
        item.selectable = false;
        item.gap = 0;
        add(item);
    }

    /**
     * Shows the menu from its first item and selects the first item that can be selected, unless
     * the selected item is still in the menu.
     */
    public void layout() {
        visibleCount = items.size();
        firstVisible = 0;
        clipped = false;
        // A selected item that is still present and selectable keeps its place, but the view still
        // goes back to the first item.
        if (selectedItem != null && items.contains(selectedItem) && selectedItem.selectable) {
            return;
        }
        // If no item can be selected, selectedItem stays null.
        selectedItem = null;
        for (int index = 0; index < items.size() && selectedItem == null; index++) {
            MenuItem item = (MenuItem) items.elementAt(index);
            if (item.selectable) {
                selectedItem = item;
            }
        }
    }

    /**
     * Breaks the text into lines no wider than width in the font: at every "|" and, between
     * words, where the next word would not fit. Empty lines at the end are left out.
     */
    public static String[] wrapText(String text, int width, int font) {
        Vector lines = new Vector();
        int start = 0;
        // The <= lets a text ending in "|" give one last empty line, which the loop below drops.
        // An empty text still gives one line.
        while (start <= text.length()) {
            int end = text.indexOf('|', start);
            if (end < 0) {
                end = text.length();
            }
            String line = "";
            int from = start;
            while (from < end) {
                int space = text.indexOf(' ', from);
                // A space after the next "|" belongs to a later line, so the word stops at the
                // bar.
                int next = space < 0 || space > end ? end : space;
                String word = text.substring(from, next);
                String joined = line.length() == 0 ? word : line + " " + word;
                // A single word wider than width gets a line of its own and is never split.
                if (line.length() > 0 && TextRenderer.stringWidth(font, joined) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = joined;
                }
                // This skips the space or the bar. Two spaces in a row give an empty word, so both
                // spaces stay in the line.
                from = next + 1;
            }
            lines.addElement(line);
            start = end + 1;
        }
        // Because of the size > 1 test, at least one line is always kept, so an empty text gives
        // one empty line.
        while (lines.size() > 1 && ((String) lines.lastElement()).length() == 0) {
            lines.removeElementAt(lines.size() - 1);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
