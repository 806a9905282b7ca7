/*
 * Builds a menu from two consecutive resources and handles key-driven selection and drawing of the
 * current item. The first resource gives each item its flags, return value and a pair of up/down
 * links, and the second gives the labels. Items form runs bounded by a first-flagged and a
 * last-flagged item. buildVisible copies the run holding the cursor into visibleItems, and moveUp
 * and moveDown wrap inside that run while skipping marked items. update turns the confirm and back
 * keys into a returned value or a jump to a linked run, and buildVisible must run again after
 * every such jump.
 */
import javax.microedition.lcdui.Graphics;

public final class Menu {

    /**
     * Current selected menu item;
     */
    public short cursor = 0;
    
    /**
     * The current menu items.
     */
    public String[] labels;
    
    /**
     * The flags of each menu item.
     */
    public short[] flags;
    
    /**
     * The values of each menu item.
     */
    public short[] values;
    
    /**
     * The file (line) references to each menu item.
     */
    public short[] links;
    
    /**
     * Visible menu items.
     */
    public short[] visibleItems;
    
    /**
     * Amount of visible items.
     */
    public short visibleItemCount;
    
    /**
     * Total height of a menu item.
     */
    public short itemHeight;

    /**
     * Init a new menu.
     * 
     * @param index The index of the menu.
     */
    public Menu(short index) {
        // The resource must be positioned before it is read, because the two-argument
        // ResourceLoader constructor consumes the static size and stream that loadResource leaves
        // behind.
        ResourceLoader.loadResource(index, 0, true);
        ResourceLoader menu = new ResourceLoader(index, 0);
        
        // The first CRLF line is the item count, and every array is sized from it; links holds two
        // entries per item, up link first and then down link.
        int count = Integer.parseInt(new String(menu.readLineCrlf()));
        labels = new String[count];
        flags = new short[count];
        values = new short[count];
        links = new short[count << 1];
        
        //initialize flags
        for (int i = 0; i < count; i++) {
            flags[i] = 0;
        }
        
        //parse flags
        for (int i = 0; i < count; i++) {
            // A flag line may be a sum written with '+', so "2+8" parses to 10, which means first
            // in run and actionable; the text after the last '+' is added once the inner loop
            // ends.
            byte[] b = menu.readLineCrlf();
            int start = 0;
            for (int j = 0; j < b.length; j++) {
                if (b[j] == '+') {
                    flags[i] += Integer.parseInt(new String(b, start, j - start));
                    start = j + 1;
                }
            }
            flags[i] += Integer.parseInt(new String(b, start, b.length - start));
        }
        
        //parse values
        for (int i = 0; i < count; i++) {
            values[i] = (short) Integer.parseInt(new String(menu.readLineCrlf()));
        }        
        
        //parse links
        for (int i = 0; i < count << 1; i++) {
            // Stored links are one-based, and 0 means no link; getUpLink and getDownLink subtract
            // 1, so a missing link becomes -1.
            links[i] = (short) Integer.parseInt(new String(menu.readLineCrlf()));
        }
        
        //build visible items
        visibleItems = new short[count];
        // cursor is still 0 here, so the run that contains item 0 becomes the visible run.
        buildVisible();
        
        //parse labels
        menu.clear();
        ResourceLoader.loadResource(index + 1, 0, true);
        ResourceLoader txtMenu = new ResourceLoader(index + 1, 0);

        // 0xFFFE marks UTF-16 text, anything else is read as plain lines
        int bom = ((txtMenu.readByte() & 0xFF) << 8) + (txtMenu.readByte() & 0xFF);
        if (bom == 0xFFFE) {
            for (int i = 0; i < count; i++) {
                labels[i] = new String(txtMenu.readChars());
                
            }
            
        } else {
            // When the labels are not UTF-16, rewind puts the two probed bytes back so that the
            // first label line is read whole.
            txtMenu.rewind();
            for (int i = 0; i < count; i++) {
                labels[i] = new String(txtMenu.readLineCrlf());
            }
            
        }
         
    }
    
    ///////////////////////////////
    // public final Menu methods
    /**
     * Updates the item height from the current font. 
     */
    public final void updateItemHeight() {
        // Needs to be called again whenever MainCanvas.currentFont changes, because nothing else
        // in this class recomputes itemHeight.
        this.itemHeight = (short) MainCanvas.currentFont.getHeight();
    }
    
    /**
     * Releases the menu's resources. 
     */
    public final void release() {
       
        // After release every array is null, so calling any method that reads flags, labels or
        // links would throw; the menu must not be used again.
        if (labels != null) {
            for (short i = 0; i < labels.length; i++) {
                
                labels[i] = null;
                
            }
        }
        labels = null;
        flags = null;
        values = null;
        links = null;
        visibleItems = null;
    }

    /**
     * Updates the menu input.
     *
     * @return The value of the chosen item, 99 to go back, or -1.
     */
    public final short update() {
        // Up and down come from pendingKey, which is not cleared here. Confirm and back come from
        // keyCode, which is reset to 0 so that one press acts only once.
        switch (MainCanvas.pendingKey) {
            case 4: moveUp(); break;
            
            case 6: moveDown(); break;
        }
            switch (MainCanvas.keyCode) {
                case 1: case 10:
                    MainCanvas.keyCode = 0;
                    

                    // An actionable item returns its value. Otherwise an existing up link moves
                    // the cursor into another run, rebuilds visibleItems for it, and steps forward
                    // past marked items, stopping at the run's last item.
                    if (isActionable(cursor)) {
                        return this.values[cursor];
                    } else if (getUpLink(cursor) >= 0) {
                        cursor = getUpLink(cursor);
                        buildVisible();
                        while (isMarked(cursor) && !isLast(cursor)) { 
                            cursor++;
                        }
                    }  
                    break;


                    // Key 3 follows the down link in the same way; an item with no down link
                    // returns 99 so the caller can leave the menu.
                    case 3:
                        MainCanvas.keyCode = 0;
                        
                        if (getDownLink(cursor) >= 0) {
                            cursor = getDownLink(cursor);
                            buildVisible();
                            while (isMarked(cursor) && !isLast(cursor)) {
                                cursor++;
                            }
                        
                        } else {
                            return 99;
                        }
                        break;
                        
                    
            }
        

        // -1 means nothing was chosen on this call, and that includes the case where a link jump
        // happened.
        return -1;
    }

    /**
     * Draws the menu to the screen. 
     *
     * @param g The Graphics object to draw to.
     */
    public final void draw(Graphics g) {

        // first is found by walking back from the cursor to the item flagged as first in its run.
        short first = cursor;
        while (!isFirst(first)) {
            first--;
        }
        
        // The box is 80 pixels wide and centred horizontally, with y four fifths of the way down
        // the screen; on a 128 by 128 screen, margin is 24 and y is 102.
        int margin = (MainCanvas.width - 80) >> 1;
        int y = (MainCanvas.height << 2) / 5;

        // A cursor on a marked item steps back, and stepping before first wraps it to first +
        // visibleItemCount - 1, the last item of the run.
        while (isMarked(this.cursor)) {
            this.cursor--;
            if (this.cursor < first) {
                this.cursor += this.visibleItemCount;
            }
        }

        int color = 0x336699;
        
        int i;
        // Each pass insets the box by 2 pixels per side and 1 pixel from the top, and brightens
        // the colour by 0x333333, from 0x336699 to 0x6699CC; after the loop i is 2, which gives
        // the innermost 72 by 14 box.
        for (i = 0; i < 2; i++) {
            
            g.setColor(color);
            g.fillRoundRect(margin + (i << 1), y - 3 + i, 80 - (i << 2), (18 - (i << 1)), 4, 4);
            
            color += 0x333333;

        }    

        g.setColor(0x003366);
        g.fillRoundRect(margin + (i << 1), y - 3 + i, 80 - (i << 2), 18 - (i << 1), 4, 4);


        g.setColor(0x00FFFFFF);

        // The label is centred inside the 80-pixel box, and a label wider than 80 gives a negative
        // offset.
        int x = (80 - MainCanvas.currentFont.stringWidth(labels[cursor])) >> 1;

        g.setFont(MainCanvas.currentFont);
        g.drawString(labels[cursor], margin + x, y + 1, Graphics.LEFT | Graphics.TOP);

    }

    /**
     * Moves the selection according to the current key.
     */
    public final void handleNavigation() {
        // Uses the same up/down mapping as update, but reads keyCode instead of pendingKey and
        // leaves the key uncleared.
        switch (MainCanvas.keyCode) {
            case 4:
                
                moveUp();
                break;

            case 6:

                moveDown();
                break;
        }
    }

    /**
     * Moves the menu selection up.
     */
    public final void moveUp() {
        // previous restores the starting cursor when the run has no unmarked item to land on.
        int previous = cursor;
        // Steps back past marked items. Reaching a marked first item wraps to the run's last item
        // and keeps stepping back, and reaching the first item a second time gives up and restores
        // previous.
        if (!isFirst(cursor)) {
            
            cursor--;
            while (isMarked(cursor)) {
                if (isFirst(cursor)) {
                    cursor = visibleItems[visibleItemCount - 1];

                    while (isMarked(cursor)) {
                        if (isFirst(cursor)) {
                            cursor = (short) previous;
                            return;

                        }
                        cursor--;


                    }
                    return;
                }
                cursor--;
            }
            return;
        }
        // wrap around to the last visible item
        cursor = visibleItems[visibleItemCount - 1];
        while (isMarked(cursor)) {
            if (isFirst(cursor)) {
                cursor = (short) previous;
                break;
            }
            cursor--;
        }
    }

    /**
     * Moves the menu selection down.
     */
    public final void moveDown() {        
        int previous = cursor;

        // Mirrors moveUp. It steps forward past marked items, wraps once to visibleItems[0] from a
        // marked last item, and restores previous if no unmarked item exists.
        if (!isLast(cursor)) {
            cursor++;
            while (isMarked(cursor)) {
                if (isLast(cursor)) {
                    cursor = visibleItems[0];


                    while (isMarked(cursor)) {
                        if (isLast(cursor)) {
                            cursor = (short) previous;
                            return;
                        }
                        cursor++;
                    }
                    return;
                }
                // advance row
                cursor++;
            }
            return;
        }
        // wrap around to the first visible item
        cursor = visibleItems[0];
        while (isMarked(cursor)) {
            if (isLast(cursor)) {
                cursor = (short) previous;
                break;
            }
            // advance row
            cursor++;
        }
    }

    /**
     * Returns the first valid link behind the specified item.
     */
    public final short getUpLink(int item) {
        // Links come in pairs, so item 3 reads its up link at links[6] and its down link at
        // links[7]; a stored 0 yields -1.
        return (short) (links[item << 1] - 1);
    }

    /**
     * Returns the first valid link below the specified item.
     */
    public final short getDownLink(int item) {
        return (short) (links[(item << 1) + 1] - 1);
    }

    /**
     * Loads the currently displayable menu items into 
     * the visibleItems array.
     */
    public final void buildVisible() {
        

        // The run must end with a last-flagged item; a run of three items starting at item 4 fills
        // {4, 5, 6}, and the count ends at 3 because it starts at 1 for the final item stored
        // after the loop.
        short first = cursor;
        while (!isFirst(first)) {
            first--;
        }

        visibleItemCount = 1;
        int i = 0;
        short item;
        for (item = first; !isLast(item); item++) {
            visibleItems[i++] = item;
            visibleItemCount++;
        }
        visibleItems[i++] = item;
    }

    /**
     * Flag bits used here: 0x02 first in run, 0x04 marked and skipped by navigation, 0x08
     * actionable, 0x10 last in run.
     */
    public final boolean isActionable(int item) {
        return (flags[item] & 0x08) != 0;
    }

    public final boolean isMarked(int item) {
        return (flags[item] & 0x04) != 0;
    }

    public final void mark(int item) {
        if (!isMarked(item)) {
            flags[item] |= 0x04;
        }
    }

    public final void unmark(int item) {
        // The check comes first because the XOR would set the bit again on an item that is not
        // marked.
        if (isMarked(item)) {
            flags[item] ^= 0x04;
        }
    }

    public final boolean isFirst(int item) {
        return (flags[item] & 0x02) != 0;
    }

    public final boolean isLast(int item) {
        return (flags[item] & 0x10) != 0;
    }
}
