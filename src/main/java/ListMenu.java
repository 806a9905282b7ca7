/*
 * Shows a text resource as a scrolling list of rows inside a rectangle on the canvas. The
 * constructor loads the resource and detects UTF-16 text by its two leading bytes. Bounds,
 * padding, colours and row height are set through the setters, and open then rewinds and wraps
 * every item to the current font. update runs each frame: it scrolls on pending keys and maps the
 * soft keys to the screen the caller switches to, while draw paints the window of rows starting at
 * top. The loader's read position is shared by all readers, so readCount restores it and wrapRows
 * rewinds it when done.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ListMenu {

    /**
     * The canvas that owns the list.
     */
    public MainCanvas canvas;

    /**
     * The list resource index.
     */
    public int index;

    /**
     * The list's resource data.
     */
    public ResourceLoader text;

    /**
     * True when the items are UTF-16 text (marked by the bytes FF FE).
     */
    public boolean wide;

    /**
     * The items wrapped to the bounds, one string per row.
     */
    public String[] rows;

    /**
     * First row shown.
     */
    public int top;

    public int x, y, width, height;
    public int rowHeight;
    public int padX, padY;
    public int textColor;
    public int backColor;

    /**
     * Reads the list resource the loader stands at.
     *
     * @param canvas The owning canvas.
     * @param index The index of the list.
     */
    public ListMenu(MainCanvas canvas, int index) {
        this.canvas = canvas;
        this.index = index;
        text = new ResourceLoader(index, 1);
        // The mark is checked only when at least two bytes exist, so an empty or one-byte resource
        // counts as plain text.
        wide = text.getSize() > 1 && (text.data[0] & 0xFF) == 0xFF && (text.data[1] & 0xFF) == 0xFE;
    }

    ///////////////////////////////
    // public final ListMenu methods

    /**
     * Starts reading and showing the list from its first item.
     */
    public final void open() {
        rewind();
        top = 0;
        rows = null;
        // Wrapping needs a width. With no bounds set, rows stays null, so draw paints only the
        // background and scrolling does nothing.
        if (width > 0) {
            wrapRows();
        }
    }

    public final boolean isWide() {
        return wide;
    }

    /**
     * Reads the next item of a UTF-16 list.
     */
    public final char[] readWideText() {
        return text.readChars();
    }

    /**
     * Reads the next item of a plain list.
     */
    public final byte[] readText() {
        return text.readLineCrlf();
    }

    /**
     * Moves back to the first item.
     */
    public final void rewind() {
        text.rewind();
        if (wide) {
            // Skips the two-byte mark so the first read starts at the first item.
            text.position = 2;
        }
    }

    /**
     * Counts the items from the first one to the end of the list.
     */
    public final int readCount() {
        // Saves the read position so that counting does not move a caller who is partway through
        // the list.
        int position = text.position;
        int items = 0;
        rewind();
        while (text.position < text.getSize()) {
            if (wide) {
                readWideText();
            } else {
                readText();
            }
            items++;
        }
        text.position = position;
        return items;
    }

    /**
     * Releases the list's resources.
     */
    public final void release() {
        if (text != null) {
            text.clear();
        }
        // After release, text is null, so open, rewind and the read methods must not be called
        // again.
        text = null;
        rows = null;
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public final void setPadding(int padX, int padY) {
        this.padX = padX;
        this.padY = padY;
    }

    public final void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public final void setBackColor(int backColor) {
        this.backColor = backColor;
    }

    /**
     * Updates the row height from the current font.
     */
    public final void updateItemHeight() {
        // wrapRows and draw both use MainCanvas.currentFont, so the row height should come from
        // the same font the rows were wrapped with.
        rowHeight = MainCanvas.currentFont.getHeight();
    }

    /**
     * Scrolls with held keys and answers the soft keys. In the download dialog (list 3) the left
     * soft key lets loading go on and the right one quits; after a failed download (list 4) both
     * quit.
     *
     * @return 3 (the main menu) for the right soft key, 1 (loading) to download, 9 after quitting,
     *         otherwise -1.
     */
    public final int update() {
        // Keys 2 and 8 scroll one row up or down for each frame the key is pending; other pending
        // keys are left to the checks below.
        switch (MainCanvas.pendingKey) {
            case 2: case 8: handleInput(MainCanvas.pendingKey); break;
        }
        // Lists 3 and 4 are the download and failure dialogs, where the right soft key quits the
        // MIDlet instead of going back to the menu.
        boolean dialog = index == 3 || index == 4;
        // Key 10 in list 3 is checked first and returns 1. In list 4 the same key reaches the quit
        // branch. Key 3 quits in either dialog and returns 3 in any other list.
        if (MainCanvas.keyCode == 10 && index == 3) {
            // The key code is cleared so the same press is not handled again on the next frame.
            MainCanvas.keyCode = 0;
            return 1;
        }
        if (MainCanvas.keyCode == 3 || (MainCanvas.keyCode == 10 && dialog)) {
            MainCanvas.keyCode = 0;
            if (dialog) {
                canvas.stop();
                canvas.midlet.destroyApp(true);
                return 9;
            }
            return 3;
        }
        return -1;
    }

    /**
     * Scrolls the rows with the up and down keys.
     */
    public final void handleInput() {
        handleInput(MainCanvas.keyCode);
    }

    private void handleInput(int key) {
        if (rows == null) {
            return;
        }
        // Up stops at the first row and down stops once the last row is in view. Example: with 10
        // rows and 4 visible, top stays between 0 and 6.
        if (key == 2 && top > 0) {
            top--;
        } else if (key == 8 && top + visibleRows() < rows.length) {
            top++;
        }
    }

    /**
     * Draws the rows inside the bounds.
     *
     * @param g The Graphics object to draw to.
     */
    public final void draw(Graphics g) {
        g.setColor(backColor);
        g.fillRect(x, y, width, height);
        if (rows == null) {
            return;
        }
        // The clip keeps long rows inside the box. It is reset to the full screen afterwards so
        // that later drawing is not cut off.
        g.setClip(x, y, width, height);
        g.setColor(textColor);
        g.setFont(MainCanvas.currentFont);
        // Draws at most visibleRows rows, each rowHeight lower than the last. Example: with top 2,
        // rowHeight 12 and padY 3, row 3 is drawn at y + 3 + 12.
        for (int i = top; i < rows.length && i < top + visibleRows(); i++) {
            g.drawString(rows[i], x + padX, y + padY + (i - top) * rowHeight, Graphics.LEFT | Graphics.TOP);
        }
        g.setClip(0, 0, MainCanvas.width, MainCanvas.height);
    }

    /**
     * Returns how many rows fit between the paddings.
     */
    private int visibleRows() {
        // The padding is taken off the top and the bottom, and a partial row is not counted.
        // Example: height 60, padY 4 and rowHeight 13 give (60 - 8) / 13 = 4 rows. A rowHeight of
        // 0 would divide by zero.
        return (height - (padY << 1)) / rowHeight;
    }

    /**
     * Breaks every item into rows that fit between the paddings.
     */
    private void wrapRows() {
        // readCount rewinds and then puts the position back. Since open has just rewound, the
        // reads below start at the first item.
        int items = readCount();
        Vector wrapped = new Vector();
        for (int i = 0; i < items; i++) {
            String item = wide ? new String(readWideText()) : new String(readText());
            do {
                // end grows while the prefix one character longer still fits in width minus both
                // paddings. Because end starts at 1, every row holds at least one character, even
                // a character wider than the box, so the loop always moves forward.
                int end = 1;
                while (end < item.length()
                        && MainCanvas.currentFont.stringWidth(item.substring(0, end + 1)) <= width - (padX << 1)) {
                    end++;
                }
                // For an empty item end drops to 0, so the item yields one empty row and the
                // do-while ends.
                end = Math.min(end, item.length());
                wrapped.addElement(item.substring(0, end));
                item = item.substring(end);
            } while (item.length() > 0);
        }
        rows = new String[wrapped.size()];
        wrapped.copyInto(rows);
        // Rewinds again so that reads after wrapping start at the first item.
        rewind();
    }
}
