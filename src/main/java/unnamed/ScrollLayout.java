/*
 * Builds a scrolling list of ScrollItem children from the typeTable row that matches the view's
 * type, and drives it from keys, pointer drags and ticks. The constructor reads the row's flag
 * word and the starting selection. onResume then creates the items once, and updateLoad stacks
 * them along one axis and sizes the view. handleKey and the pointer callbacks move selectedIndex
 * and scrollOffset. onTick runs the 333 ms step animation, fling decay and looping auto-scroll,
 * and paint draws the arrows. The flags field holds layout options and also the live scroll state:
 * bit 0x100000 for a forward step, 0x200000 for a backward step and 0x400000 for a drag.
 * flingCounter is shared by the step timer, the fling decay and the auto-scroll direction.
 */
package unnamed;

import com.iplay.wcp20103d.WCP20103D;

import javax.microedition.lcdui.Graphics;

public final class ScrollLayout extends GameView {

    // each row: layout type, layout flags, then the entity types of its items
    public static final int[][] typeTable = {
        {0, 541282, 1, 3, 41, 5, 36, 6, 7, 8},
        {2, 541282, 9, 10},
        {4, 541282, 13, 108, 14, 15, 103, 16, 48, 17},
        {5, 541282, 18, 19, 22, 20, 21, 23, 24, 25},
        {6, 541282, 28, 26, 27},
        {13, 541282, 29, 30},
        {8, 541282, 39, 37, 38},
        {9, 541282, 40},
        {40, 533090, 40},
        {11, 9183448, 57},
        {12, 541282, 46, 47},
        {21, 541282, 101, 64, 89, 105, 59, 13, 14, 15, 78, 60},
        {24, 541282, 58, 61, 62},
        {25, 541282, 58, 63},
        {26, 541282, 58, 109},
        {26, 541282, 76, 74, 60},
        {20, 9183448, 65},
        {27, 546, 66},
        {28, 541282, 102, 70},
        {17, 541282, 71},
        {37, 16994, 104},
        {18, 16930, 72},
        {30, 541282, 80, 81, 82, 83, 84, 87, 79, 86, 88, 94},
        {32, 541282, 99},
        {35, 9314644, 97},
        {33, 9314644, 95},
        {34, 9314644, 96},
        {36, 9314644, 98},
        {38, 16781858, 49, 50, 51, 52, 53},
        {14, 9183448, 55},
        {16, 9183448, 56},
        {39, 541282, 9, 10},
        {41, 541282, 106, 107},
    };

    /**
     * Head of the item chain, walked through each item's next link in the order addItem received
     * the items; item indexes run 0..itemCount-1 along it.
     */
    public ScrollItem firstItem;
    /**
     * -1 means no item is selected; getSelectedItem then returns null, and the pointer handlers
     * treat it as "pick a neighbour first".
     */
    public int selectedIndex = -1;
    /**
     * Total extent along the scroll axis: item sizes plus a gap between neighbours. updateLoad
     * adds to it without resetting it, so it relies on starting from the 0 set in the constructor.
     */
    private int contentSize;
    /**
     * Pixel spacing between neighbouring items: 5 when flag 0x20000 is set, otherwise 0.
     */
    private int gap;
    public int itemCount;
    public int flags;
    /**
     * Used three ways: milliseconds elapsed in a 333 ms selection step, milliseconds gathered for
     * fling decay, and +1/-1 as the direction of auto-scroll when flag 0x1000000 is set.
     */
    private int flingCounter = 0;
    /**
     * Stays -1 unless flag 128 or 256 is set; updateLoad only uses it for centred lists that also
     * have flag 4 or 8.
     */
    private int spacingUnits = -1;
    /**
     * Pixels that scrollOffset moves per tick after a drag is released, limited to ±10 and decayed
     * to 0 in onTick.
     */
    private int flingVelocity = 0;
    /**
     * Target of a pending step; selectIndex sets it equal to selectedIndex once the step is done.
     */
    public int nextIndex;
    /**
     * Written by selectIndex and findNearestItem with the index of the last focused or nearest
     * item.
     */
    private int lastFocus = 0;
    private SplashScreen splashScreen;

    /**
     * Returns the entity type for item number idx. For the listed types, and for 9 and 40, every
     * item reuses column 2, so one entity type is repeated getDefaultSize times. Other types read
     * column idx+2. Example: the row {2, flags, 9, 10} gives 10 for idx 1.
     */
    private static int getTableValue(int type, int idx) {
        int tableIndex = indexOfType(type);
        switch (type) {
            case 11:
            case 14:
            case 16:
            case 17:
            case 18:
            case 20:
            case 27:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
                return typeTable[tableIndex][2];
            default:
                if (type == 11) {
                    return typeTable[tableIndex][2];
                }
                if (type == 9 || type == 40) {
                    return typeTable[tableIndex][2];
                }
                return typeTable[tableIndex][idx + 2];
        }
    }

    /**
     * Linear search of column 0. A type with no row returns -1, which the callers use directly as
     * an array index and so fail with ArrayIndexOutOfBoundsException.
     */
    private static int indexOfType(int type) {
        for (int i = 0; i < typeTable.length; i++) {
            if (typeTable[i][0] == type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Number of item slots to try. Types with a single repeated entity get a fixed count, or
     * GameState.current.count for 37 and 18. Other types get the row length minus its two header
     * columns; for example, type 0's ten-entry row gives 8.
     */
    private static int getDefaultSize(int type) {
        switch (type) {
            case 9:
                return 5;
            case 40:
                return 5;
            case 11:
                return 21;
            case 14:
                return 15;
            case 32:
                return 4;
            case 33:
                return 10;
            case 35:
                return 10;
            case 17:
                return 15;
            case 27:
                return 10;
            case 20:
                return 7;
            case 36:
                return 10;
            case 34:
                return 10;
            case 37:
                return GameState.current.count;
            case 18:
                return GameState.current.count;
            case 16:
                return 3;
            default:
                return typeTable[indexOfType(type)].length - 2;
        }
    }

    private static int getFlags(int type) {
        return typeTable[indexOfType(type)][1];
    }

    public static final ScrollLayout create(int id, int x, int y, int w, int h, int diff) {
        return new ScrollLayout(id, x, y, w, h, diff);
    }

    /**
     * Only sets up flags, style, spacing and the starting selection; items are not built until
     * onResume calls layoutItems.
     */
    private ScrollLayout(int type, int x, int y, int w, int h, int diff) {
        super(type, 2, x, y, w, h, diff);
        contentSize = 0;
        scrollOffset = 0;
        this.selectedIndex = 0;
        flags = getFlags(type);
        gap = (flags & 0x20000) != 0 ? 5 : 0;
        style = 537547044;
        // Horizontal lists (flag 0x10) toggle a set of style bits with XOR, so they start from the
        // same base style as the others.
        if ((flags & 0x10) != 0) {
            this.style = this.style ^ 983380;
        }
        // Flag 128 shows only one slot, flag 256 shows three (spacingUnits + 1); updateLoad
        // multiplies the view size by this.
        if ((this.flags & 128) != 0) {
            this.spacingUnits = 0;
        } else if ((this.flags & 256) != 0) {
            this.spacingUnits = 2;
        }
        applyStyle(708837376, GameCanvas.defaultStyle);
        setFlag(69764, true);
        // Auto-scrolling lists (flag 0x1000000, the same bit onTick and paint check) clear view
        // flag 65536.
        if ((this.flags & 0x1000000) != 0) {
            setFlag(65536, false);
        }
        itemCount = 0;
        // Starting selection comes from shared choice state for the mode and option menus, so
        // reopening the list restores the earlier choice.
        switch (this.type) {
            case 14:
                selectedIndex = Flags.modeChoice;
                break;
            case 33:
            case 35:
            case 36:
                selectedIndex = Flags.optionChoice;
                break;
            // When Flags.enabled is true, control falls through into default and selects item 0.
            case 41:
                if (!Flags.enabled) {
                    selectedIndex = 1;
                    break;
                }
            default:
                selectedIndex = 0;
        }
    }

    /**
     * Creates the items and gives each one its anchor box. Items span the full width in vertical
     * lists (flag 0x20) or with flag 0x80, and the full height unless the list is vertical without
     * 0x80. In vertical lists the x anchor moves to the centre or right edge to match HCENTER or
     * RIGHT; in horizontal lists VCENTER moves y to mid-height. Example: a vertical list 100 wide
     * with flag 0x2000 gives itemX 50.
     */
    private void layoutItems() {
        // This local count shadows the field; the field this.itemCount, raised only in addItem,
        // becomes each created item's index.
        int itemCount = getDefaultSize(type);
        for (int i = 0; i < itemCount; ++i) {
            int entityType;
            // Skipped slots use up no index, so the indexes of the created items stay contiguous
            // from 0.
            if (!ScrollItem.isAvailable(entityType = getTableValue(type, i), type, i)) {
                continue;
            }
            int positionFlags;
            int itemX = 0;
            int itemY = 0;
            int itemWidth = ((this.flags & 0x20) == 0 && (this.flags & 0x80) == 0) ? 0 : width;
            int itemHeight = (((this.flags & 0x20) != 0) && ((this.flags & 0x80) == 0)) ? 0 : height;
            if ((this.flags & 0x20) != 0) {
                if ((this.flags & 0x1000) != 0) {
                    positionFlags = Graphics.LEFT;
                } else if ((this.flags & 0x2000) != 0) {
                    positionFlags = Graphics.HCENTER;
                    itemX += itemWidth >> 1;
                } else {
                    positionFlags = Graphics.RIGHT;
                    itemX += itemWidth;
                }
                if ((this.flags & 0x8000) != 0) {
                    positionFlags |= Graphics.VCENTER;
                } else {
                    positionFlags |= Graphics.TOP;
                }
            } else {
                if ((this.flags & 0x1000) != 0) {
                    positionFlags = Graphics.LEFT;
                } else if ((this.flags & 0x2000) != 0) {
                    positionFlags = Graphics.HCENTER;
                } else {
                    positionFlags = Graphics.RIGHT;
                }
                if ((this.flags & 0x8000) != 0) {
                    positionFlags |= Graphics.VCENTER;
                    itemY += itemHeight >> 1;
                } else {
                    positionFlags |= Graphics.TOP;
                }
            }
            ScrollItem item = new ScrollItem(entityType, this.itemCount, this.flags, itemX, itemY, itemWidth, itemHeight, positionFlags);
            addItem(item);
            // With flag 0x200, item flag 512 is cleared and the start animations in notifyItems
            // are skipped.
            if ((this.flags & 0x200) != 0) {
                item.setFlag(512, false);
            }
        }
        if ((this.flags & 0x200) == 0) {
            notifyItems();
        }
    }

    public final void updateItems() {
        ScrollItem item = this.firstItem;
        while (item != null) {
            item.update();
            item = (ScrollItem) item.next;
        }
    }

    /**
     * Starts the animation of every item once, from index 0 upward. The loop ends after itemCount
     * items, or at once when the list is empty, because getItemAt(0) then returns null.
     */
    private void notifyItems() {
        int count = itemCount;
        int currentIndex = 0;
        int tickCount = 0;
        ScrollItem item = getItemAt(0);
        while (item != null) {
            item.startAnimation(0);
            currentIndex++;
            tickCount++;
            if (tickCount == count) {
                break;
            }
            if (currentIndex >= itemCount) {
                currentIndex = 0;
            }
            item = getItemAt(currentIndex);
        }
    }

    /**
     * Lists without flag 64 have no selection; their keys scroll by pixels and their items get
     * flag 5 cleared in addItem.
     */
    public final boolean isSelectable() {
        return (flags & 64) != 0;
    }

    /**
     * True while any step or drag bit (0x100000, 0x200000, 0x400000) is set; handleKey ignores
     * keys during that time.
     */
    private boolean isScrolling() {
        return (flags & 0x700000) != 0;
    }

    private boolean isSmoothScrolling() {
        return (flags & 0x800000) != 0;
    }

    /**
     * Wraps an index by one cycle only. With 5 items, 5 gives 0 and -1 gives 4, but 10 stays 5 and
     * returns null.
     */
    private ScrollItem getItemAt(int index) {
        if (index >= itemCount) {
            index -= itemCount;
        } else if (index < 0) {
            index += itemCount;
        }
        ScrollItem item = this.firstItem;
        while (item != null) {
            if (item.index == index) {
                return item;
            }
            item = (ScrollItem) item.next;
        }
        return null;
    }

    /**
     * Returns null both for -1 and for an index that no item has, because the loop ends with item
     * null.
     */
    public final ScrollItem getSelectedItem() {
        if (selectedIndex == -1) {
            return null;
        }
        ScrollItem item = this.firstItem;
        while (item != null) {
            if (item.index == selectedIndex) {
                return item;
            }
            item = (ScrollItem) item.next;
        }
        return item;
    }

    /**
     * Returns the first item, in chain order, that contains the point, or null.
     */
    private ScrollItem findItemAt(int x, int y) {
        ScrollItem item = this.firstItem;
        while (item != null) {
            if (item.contains(x, y)) {
                return item;
            }
            item = (ScrollItem) item.next;
        }
        return item;
    }

    /**
     * Returns the first item whose position relative to the scroll lies strictly inside a window
     * around the view centre, sized from the first item. Example: height 100, first item height
     * 20, gap 5: centerLo 50, centerHi 1+10+1+2 = 14, so item.y - scrollOffset must lie between 36
     * and 64.
     */
    private ScrollItem findNearestItem() {
        ScrollItem item = this.firstItem;
        int centerLo;
        int centerHi;
        if ((flags & 0x20) != 0) {
            centerLo = height >> 1;
            centerHi = 1 + (item.height >> 1) + (1 + (gap >> 1));
        } else {
            centerLo = width >> 1;
            centerHi = 1 + (item.width >> 1) + (1 + (gap >> 1));
        }
        while (item != null) {
            int distance;
            if ((flags & 0x20) != 0) {
                distance = item.y - scrollOffset;
            } else {
                distance = item.x - scrollOffset;
            }
            if (distance < centerLo + centerHi && distance > centerLo - centerHi) {
                break;
            }
            item = (ScrollItem) item.next;
        }
        lastFocus = item.index;
        return item;
    }

    /**
     * Compares each item's offset from the view centre along the scroll axis; on a tie b is
     * returned.
     */
    private ScrollItem pickCloser(ScrollItem a, ScrollItem b) {
        int distA, distB;
        if ((flags & 0x20) != 0) {
            distA = Math.abs(a.y - scrollOffset - (height >> 1));
            distB = Math.abs(b.y - scrollOffset - (height >> 1));
        } else {
            distA = Math.abs(a.x - scrollOffset - (width >> 1));
            distB = Math.abs(b.x - scrollOffset - (width >> 1));
        }
        return distA < distB ? a : b;
    }

    /**
     * The item whose index, which is itemCount before the increment, equals the starting selection
     * is added with addChild's third argument set to true.
     */
    private void addItem(ScrollItem item) {
        if (this.firstItem == null) {
            this.firstItem = item;
        }
        if (!isSelectable()) {
            item.setFlag(5, false);
        }
        if (itemCount == selectedIndex) {
            addChild(item, false, true);
        } else {
            addChild(item, false, false);
        }
        itemCount++;
    }

    /**
     * With smooth scrolling this only starts an animated move: it sets the forward bit 0x100000
     * and resets the timer, and onTick calls selectIndex(nextIndex) after 333 ms.
     */
    private void selectNext() {
        // Clearing focusIndex drops the focus mark until selectIndex sets it again.
        focusIndex = -1;
        if (getSelectedItem() != null) {
            getSelectedItem().setSelected(false, 0);
            nextIndex = selectedIndex + 1;
        } else {
            nextIndex = selectedIndex = 0;
        }
        // Moving past the last item wraps to 0, so the list cycles.
        if (nextIndex >= itemCount) {
            nextIndex -= itemCount;
            if (isSmoothScrolling()) {
                flingCounter = 0;
                flags = (this.flags & ~0x300000) | 0x100000;
                return;
            }
            // Without smooth scrolling the wrap is applied at once, and lists with flag 0x200 go
            // back to the top.
            selectIndex(0);
            if ((flags & 0x200) != 0) {
                scrollOffset = 0;
            }
        } else {
            if (isSmoothScrolling()) {
                flingCounter = 0;
                flags = (this.flags & ~0x300000) | 0x100000;
                return;
            }
            selectIndex(nextIndex);
            // Scrolls just far enough to show the new item's bottom edge. Example: height 100,
            // scrollOffset 0, item at y 90 with height 20 gives scrollOffset 10.
            if ((flags & 0x200) != 0) {
                ScrollItem item;
                if ((item = getSelectedItem()).y + item.height > height + scrollOffset) {
                    scrollOffset = (item.y + item.height) - height;
                }
            }
        }
    }

    /**
     * Mirror of selectNext. With no selection it starts from the last item, and it wraps from 0 to
     * itemCount-1.
     */
    private void selectPrevious() {
        ScrollItem item;
        focusIndex = -1;
        if (getSelectedItem() != null) {
            nextIndex = selectedIndex - 1;
            getSelectedItem().setSelected(false, 0);
        } else {
            nextIndex = selectedIndex = itemCount - 1;
        }
        if (nextIndex < 0) {
            nextIndex += itemCount;
            if (isSmoothScrolling()) {
                // The smooth path fades the old item with fadeStyle and sets the backward bit
                // 0x200000. onTick then animates toward nextIndex and commits it after 333 ms.
                getSelectedItem().setSelected(false, fadeStyle);
                flingCounter = 0;
                flags = (this.flags & ~0x300000) | 0x200000;
            } else {
                // Wrapping to the last item scrolls so that its bottom edge is visible before the
                // item is highlighted.
                selectedIndex = nextIndex;
                ScrollItem selectedItem;
                if ((selectedItem = getSelectedItem()).y + selectedItem.height > height + scrollOffset) {
                    scrollOffset = (selectedItem.y + selectedItem.height) - height;
                }
                selectIndex(itemCount - 1);
            }
        } else {
            if (isSmoothScrolling()) {
                getSelectedItem().setSelected(false, fadeStyle);
                flingCounter = 0;
                flags = (this.flags & ~0x300000) | 0x200000;
            } else {
                selectedIndex = nextIndex;
                if ((item = getSelectedItem()).y < scrollOffset) {
                    scrollOffset = item.y;
                }
                selectIndex(nextIndex);
            }
        }
        // Flag 0x80 starts the target's animation. Flag 0x100 starts the animation of the item
        // spacingUnits>>1 slots before it, for example one slot before when spacingUnits is 2,
        // wrapped by getItemAt.
        if ((flags & 0x80) != 0) {
            getItemAt(nextIndex).startAnimation(0);
        } else if ((flags & 0x100) != 0) {
            getItemAt(nextIndex - (spacingUnits >> 1)).startAnimation(0);
        }
    }

    /**
     * Passing -1 removes the highlight and clears both selectedIndex and nextIndex; it does
     * nothing when nothing is selected. Any other index selects that item at once, recentres it
     * for flag 0x40000, tells a menu parent about it and highlights it.
     */
    private void selectIndex(int index) {
        if (index == -1) {
            if (this.selectedIndex == -1) {
                return;
            }
            getSelectedItem().setSelected(false, 0);
            selectedIndex = -1;
            nextIndex = -1;
            return;
        }
        // The item is looked up through getItemAt, so -1 and itemCount wrap. The stored
        // selectedIndex keeps the raw value, though.
        ScrollItem item = getItemAt(index);
        this.selectedIndex = index;
        nextIndex = this.selectedIndex;
        this.lastFocus = this.selectedIndex;
        if ((flags & 0x40000) != 0) {
            recenterSelected();
        }
        int focusCode = parent.type;
        // Only a parent of kind 11 whose type is 9, 10, 11 or 12 is cast to MenuScreen and told
        // about the focus.
        if (parent.kind == 11) {
            if (focusCode == 12
                    || focusCode == 11
                    || focusCode == 9
                    || focusCode == 10) {
                ((MenuScreen) parent).onItemFocused(selectedIndex);
            }
        }
        focusIndex = selectedIndex;
        item.setSelected(true, item.selectedStyle);
    }

    /**
     * Puts the selected item at the horizontal centre and resets the offset, then lets
     * scrollToItem lay the other items out around it.
     */
    private void recenterSelected() {
        getSelectedItem().x = width >> 1;
        scrollOffset = 0;
        scrollToItem(selectedIndex);
    }

    /**
     * For wrapping horizontal lists (flag 0x40000) it works like a carousel. The target goes to
     * the centre and the other items follow at steps of gap plus item size. Any item more than
     * half of contentSize to the right is moved back by contentSize+gap. Example: width 120, four
     * items of 40, gap 5, contentSize 175: others land at 105, 150-180 = -30 and 195-180 = 15.
     * Other lists only scroll the target into view.
     */
    private void scrollToItem(int index) {
        ScrollItem target = getItemAt(index);
        if ((flags & 0x20) == 0) {
            if ((flags & 0x40000) != 0) {
                scrollOffset = -(target.x - scrollOffset) + (width >> 1);
                ScrollItem current = (ScrollItem) target.next;
                if (current == null) {
                    current = this.firstItem;
                }
                target.x = width >> 1;
                int w;
                if ((w = ScrollItem.getItemSize(target.type)) <= 0) {
                    w = target.width;
                }
                int step = gap + w;
                int positionY = target.x + step;
                while (current.index != target.index) {
                    current.x = positionY;
                    positionY += step;
                    if (current.x - target.x > contentSize >> 1) {
                        current.x -= contentSize + gap;
                    }
                    current = (ScrollItem) current.next;
                    if (current == null) {
                        current = this.firstItem;
                    }
                }
            } else if (target.y + target.width > width + scrollOffset) {
                scrollOffset = target.x + target.width - width;
            } else if (target.x < scrollOffset) {
                scrollOffset = target.x;
            }
        } else if ((flags & 0xc0000) == 786432) {
            // Centres the target vertically. Items more than half of contentSize below the centre
            // move up by contentSize+5, and items that far above move down, so the list wraps.
            scrollOffset = -(height >> 1) + target.y;
            ScrollItem item = this.firstItem;
            while (item != null) {
                int offset;
                if ((offset = (height >> 1) - scrollOffset + item.y) > contentSize >> 1) {
                    item.y -= contentSize + 5;
                } else if (offset <= -(contentSize >> 1)) {
                    item.y += contentSize + 5;
                }
                item = (ScrollItem) item.next;
            }
        } else if (target.y + target.height > height + scrollOffset) {
            scrollOffset = (target.y + target.height) - height;
        } else if (target.y < scrollOffset) {
            scrollOffset = target.y;
        }
    }

    public final void onAttach() {
    }

    public final void onDetach() {
    }

    public final int countUnset() {
        return 0;
    }

    /**
     * The LOADED check keeps a resumed list from building its items twice.
     */
    public final void onResume() {
        if (!hasState(LOADED)) {
            layoutItems();
        }
        // Flag 4 sets a layout mode on the view; the same flag later makes updateLoad select the
        // first item and makes paint draw a focus marker.
        if ((flags & 4) != 0) {
            setLayoutMode(1073774592);
        }
        setState(LOADING, true);
        invalidate();
    }

    public final void onStart() {
    }

    public final void onFocusChanged(boolean value) {
    }

    /**
     * Calls setSelected(false, selectedStyle) on the item only when it is the selected one.
     */
    public final void refreshItem(ScrollItem item) {
        if (item.index == selectedIndex) {
            item.setSelected(false, selectedStyle);
        }
    }

    public final void onPause() {
    }

    /**
     * Stacks the items along the axis when any of flags 2, 4 or 8 is set. Each position is an
     * offset plus the running contentSize, where the offset is half the view for centred lists.
     * getItemSize overrides an item's own size when it is positive. Example, vertical with items
     * of 20 and gap 5: y is 0, 25, 50 and contentSize is 70.
     */
    public final boolean updateLoad() {
        int maxSize;
        ScrollItem item = this.firstItem;
        while (item != null) {
            if ((flags & 0xe) != 0) {
                if ((flags & 0x20) != 0) {
                    int offset;
                    offset = ((flags & 0x40000) != 0) ? height >> 1 : 0;
                    if ((maxSize = ScrollItem.getItemSize(item.type)) <= 0) {
                        maxSize = item.height;
                    }
                    item.y = offset + contentSize;
                    contentSize += maxSize;
                } else if ((flags & 0x10) != 0) {
                    int offset;
                    offset = ((flags & 0x40000) != 0) ? width >> 1 : 0;
                    if ((maxSize = ScrollItem.getItemSize(item.type)) <= 0) {
                        maxSize = item.width;
                    }
                    // Horizontal lists with flag 0x80 give each item a full view width, so one
                    // item fills the view.
                    if ((flags & 0x80) != 0) {
                        maxSize = width;
                    }
                    item.x = offset + contentSize;
                    contentSize += maxSize;
                }
            }
            item = (ScrollItem) item.next;
            if (item != null) {
                contentSize += gap;
            }
        }
        // When the content fits, the view shrinks to it. Centred lists show spacingUnits+1 item
        // slots. Other overflowing vertical lists give up one arrow size at the top and one at the
        // bottom, and move down to leave room for the arrows.
        if ((flags & 0x20) != 0) {
            if (contentSize <= height) {
                height = contentSize;
            } else if ((flags & 0x40000) != 0) {
                if ((flags & 0xc) != 0) {
                    if (height == 0) {
                        height = ScrollItem.getItemSize(this.firstItem.type);
                    }
                    height *= spacingUnits + 1;
                    height += (spacingUnits >> 1) * gap;
                }
            } else {
                height -= ArrowPainter.getArrowSize() * 2;
                y += ArrowPainter.getArrowSize();
            }
            // Centred lists start with a negative offset of half the view height, so content
            // placed from the centre begins mid-view.
            if ((flags & 0x40000) != 0) {
                scrollOffset = -(height >> 1);
            }
            // Auto-scroll moves 10 pixels per second: an overflow of 50 gives autoScrollDuration
            // 5000 ms. flingCounter 1 starts it moving forward.
            if ((flags & 0x1000000) != 0 && (maxSize = contentSize - height) > 0) {
                flingCounter = 1;
                autoScrollDuration = maxSize * 1000 / 10;
            }
        } else if (contentSize <= width) {
            width = contentSize;
        } else if ((flags & 0x40000) != 0 && (flags & 0xc) != 0) {
            if (width == 0) {
                width = ScrollItem.getItemSize(this.firstItem.type);
            }
            width *= spacingUnits + 1;
            width += spacingUnits * gap;
        }
        // Lists with flag 4 or 128 highlight their starting item once layout is done.
        if ((flags & 4) != 0 || (flags & 128) != 0) {
            selectIndex(selectedIndex);
        }
        return true;
    }

    /**
     * Disposes the linked view, the item chain and the splash screen, and nulls each one so that a
     * second call does nothing.
     */
    public final void release() {
        if (linkedView != null) {
            linkedView.dispose();
            linkedView = null;
        }
        if (this.firstItem != null) {
            this.firstItem.dispose();
            this.firstItem = null;
        }
        if (this.splashScreen != null) {
            this.splashScreen.dispose();
            this.splashScreen = null;
        }
    }

    /**
     * Keys 17 and 18 move back, 16 and 19 move forward. Lists without a selection scroll by
     * scrollSpeed pixels, kept between 0 and contentSize-height. Selectable lists step the
     * selection unless the key is indirect and smooth scrolling is off.
     */
    public final int handleKey(int key, int scrollSpeed, boolean indirect) {
        int result = 0;
        if (isScrolling()) {
            return result | KEY_TAKEN;
        }
        switch (key) {
            case 18:
            case 17:
                if (!isSelectable()) {
                    scrollOffset -= scrollSpeed;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                } else if (!indirect || isSmoothScrolling()) {
                    selectPrevious();

                }
                result |= KEY_TAKEN;
                break;
            case 16:
            case 19:
                if (!isSelectable()) {
                    scrollOffset += scrollSpeed;
                    if (scrollOffset > contentSize - height) {
                        scrollOffset = contentSize - height;
                    }
                } else if (!indirect || isSmoothScrolling()) {
                    selectNext();

                }
                result |= KEY_TAKEN;
                break;
        }
        // Selectable lists claim every key, even ones they did not act on, so the key does not
        // pass to other views.
        result |= isSelectable() ? KEY_TAKEN : 0;
        return result;
    }

    public final int adjustTime(int fromValue) {
        return fromValue;
    }

    /**
     * Runs three timers. The smooth step animation runs when there is no fling and no drag. Fling
     * decay and snapping run while flingVelocity is non-zero. Ping-pong auto-scroll runs for flag
     * 0x1000000.
     */
    public final void onTick(int delta) {
        if (isSmoothScrolling()) {
            if (flingVelocity == 0 && dragX + dragY == 0) {
                int focalY;
                if (isScrolling()) {
                    flingCounter += delta;
                    // After 333 ms the pending step is committed and all three scroll bits are
                    // cleared, since -7340033 is ~0x700000.
                    if (flingCounter >= 333) {
                        selectIndex(nextIndex);
                        this.flags &= -7340033;
                    }
                }
                if (isScrolling()) {
                    focalY = -(height >> 1) + getItemAt(selectedIndex).y;
                    int nextFocalY = -(height >> 1) + getItemAt(nextIndex).y;
                    if ((flags & 0x10) != 0) {
                        focalY = -(width >> 1) + getItemAt(selectedIndex).x;
                        nextFocalY = -(width >> 1) + getItemAt(nextIndex).x;
                    }
                    // Linear interpolation between the two centred positions. Example: from 0
                    // toward 40 at 166 ms gives 40*166/333 = 19.
                    scrollOffset = focalY + (nextFocalY - focalY) * flingCounter / 333;

                }
            }
            int offset;
            int yStep;
            if (flingVelocity != 0) {
                flingCounter += delta;
                scrollOffset -= flingVelocity;
                // Velocity decays only after at least 200 ms has gathered, because 10*ms/1000 must
                // exceed 1. Example: 10 drops to 8, then 6, then 4, which is within 5 and snaps to
                // 0.
                if ((yStep = 10 * flingCounter / 1000) > 1) {
                    flingCounter = 0;
                    if (flingVelocity > 0) {
                        flingVelocity -= yStep;
                        if (flingVelocity <= 5) {
                            flingVelocity = 0;
                        }
                    } else {
                        flingVelocity += yStep;
                        if (flingVelocity >= -5) {
                            flingVelocity = 0;
                        }
                    }
                    if (flingVelocity == 0) {
                        // Clears the drag bit 0x400000. It then takes the neighbour of the nearest
                        // item that is closer to the centre as the current selection and steps
                        // back toward the nearest item.
                        flags &= 0xffbfffff;
                        ScrollItem nearest = findNearestItem();
                        selectedIndex = pickCloser(nearest.index == 0 ? getItemAt(itemCount - 1) : getItemAt(nearest.index - 1),
                                nearest.index == itemCount - 1 ? getItemAt(0) : getItemAt(nearest.index + 1)).index;

                        if (nearest.index - selectedIndex != -1 && nearest.index - selectedIndex != itemCount - 1) {
                            selectNext();
                        } else {
                            selectPrevious();
                        }
                        int focalY = -(height >> 1) + getItemAt(selectedIndex).y;
                        offset = -(height >> 1) + getItemAt(nextIndex).y;
                        if ((flags & 0x10) != 0) {
                            focalY = -(width >> 1) + getItemAt(selectedIndex).x;
                            offset = -(width >> 1) + getItemAt(nextIndex).x;
                        }
                        // Starts the step timer at the point that matches the current
                        // scrollOffset, so the snap goes on from where the fling stopped instead
                        // of jumping.
                        flingCounter = Math.abs(scrollOffset * 333 / (focalY - offset) - focalY * 333 / (focalY - offset));
                    }
                }
                // Centred lists re-lay their items around whichever item is nearest the centre;
                // other lists are kept inside the content.
                if ((flags & 0x40000) != 0) {
                    scrollToItem(findNearestItem().index);
                } else if (scrollOffset < 0) {
                    scrollOffset = 0;
                } else if (scrollOffset + height > contentSize) {
                    scrollOffset = contentSize - height;
                }
            }
        }
        // flingCounter gives the direction here. Time counts up to duration+1000, so the list
        // holds at the end for one second, then counts back down to 0 and reverses. Example:
        // overflow 50, duration 5000, time 2500 gives scrollOffset 25.
        if ((this.flags & 0x1000000) != 0) {
            if (flingCounter > 0) {
                autoScrollTime += delta;
                if (autoScrollTime >= autoScrollDuration + 1000) {
                    autoScrollTime = autoScrollDuration;
                    flingCounter = -1;
                }
            } else {
                autoScrollTime -= delta;
                if (autoScrollTime <= 0) {
                    autoScrollTime = 0;
                    flingCounter = 1;
                }
            }
            if (contentSize > height) {
                int dTime;
                if ((dTime = autoScrollTime) > autoScrollDuration) {
                    dTime = autoScrollDuration;
                }
                scrollOffset = (contentSize - height) * dTime / autoScrollDuration;
            }
        }
    }

    /**
     * Draws white scroll arrows only when the content overflows. For vertical lists an arrow is
     * drawn above if scrolled down and below if more content remains. Auto-scrolling lists draw
     * none.
     */
    public final void paint(Graphics g, int x, int y, boolean focused) {
        int offset;
        if ((flags & 0x1000000) != 0) {
            return;
        }
        if ((flags & 0x20) != 0) {
            if (contentSize <= height) {
                return;
            }
            if (scrollOffset > 0) {
                ArrowPainter.drawArrow(g, screenX + (screenWidth >> 1), screenY - ArrowPainter.getArrowSize(), 2, ArrowPainter.getArrowSize(), 16777215);
            }
            if (scrollOffset < contentSize - height) {
                ArrowPainter.drawArrow(g, screenX + (screenWidth >> 1), screenY + screenHeight + ArrowPainter.getArrowSize(), 4, ArrowPainter.getArrowSize(), 16777215);
            }
        } else {
            offset = ArrowPainter.getArrowSize();
            if (contentSize <= width) {
                return;
            }
            // Flag 0x80000 always shows both horizontal arrows, as wrapped lists have no end.
            if (scrollOffset > 0 || (flags & 0x80000) != 0) {
                ArrowPainter.drawArrow(g, screenX - offset, screenY + (screenHeight >> 1), 1, ArrowPainter.getArrowSize(), 16777215);
            }
            if (scrollOffset < contentSize - width || (flags & 0x80000) != 0) {
                ArrowPainter.drawArrow(g, screenX + screenWidth + offset, screenY + (screenHeight >> 1), 3, ArrowPainter.getArrowSize(), 16777215);
            }

        }

    }

    public final boolean isPaused() {
        return false;
    }

    /**
     * A drag starts only after a move of more than 10 pixels, unless the content overflows by less
     * than 10. Each call applies only the move since the last anchor and then resets touchX and
     * touchY. Offsets are kept inside the content unless the list is centred.
     */
    public final boolean onPointerDragged(int fromX, int fromY) {
        int dX = fromX - touchX;
        int dY = fromY - touchY;
        if ((flags & 0x20) != 0) {
            if (dragY == 0 && contentSize > height && (dY > 10 || dY < -10 || contentSize < height + 10)) {
                dragY = dY;
            }
            if (dragY != 0) {
                dragY = dY;
                scrollOffset -= dragY;
                if ((flags & 0x40000) == 0) {
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset + height > contentSize) {
                        scrollOffset = contentSize - height;
                    }
                }
                touchX = fromX;
                touchY = fromY;
                if ((flags & 0x40000) != 0) {
                    scrollToItem(findNearestItem().index);
                }
            }
        } else {
            if (dragX == 0 && contentSize > width) {
                if (dX <= 10 && dX >= -10 && contentSize >= width + 10) {
                    dX = 0;
                } else {
                    dragX = dX;
                }
            }
            if (dX != 0) {
                this.flags |= 0x400000;
                dragX = dX;
                scrollOffset -= dragX;
                if ((flags & 0x40000) == 0) {
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset + width > contentSize) {
                        scrollOffset = contentSize - width;
                    }
                }
                touchX = fromX;
                touchY = fromY;
                // A horizontal drag of more than 10 pixels drops the highlight so that no item
                // stays selected while the list slides.
                if ((selectedIndex != -1) && (dragX > 10 || dragX < -10)) {
                    selectIndex(-1);
                }
                if ((flags & 0x40000) != 0) {
                    scrollToItem(findNearestItem().index);
                }
            }
        }
        ScrollItem item;
        // Dragging onto a different item selects it in lists with flag 0x200 and clears the
        // selection in the others.
        if ((item = findItemAt(fromX, fromY)) != null && getSelectedItem() != null && item.index != getSelectedItem().index) {
            if ((this.flags & 0x200) != 0) {
                selectIndex(item.index);
            } else {
                selectIndex(-1);
            }
        }
        return true;
    }

    /**
     * A press cancels any pending step and the selection, stops a fling and records the anchor
     * point for onPointerDragged.
     */
    public final boolean onPointerPressed(int x, int y) {
        ScrollItem item = findItemAt(x, y);
        if ((flags & 0x700000) != 0) {
            selectIndex(-1);
            flags &= -7340033;
        }
        flingVelocity = 0;
        dragX = dragY = 0;
        touchX = x;
        touchY = y;
        // Lists with flag 0x80 never select on press. Lists with flag 0x100 only drop a different
        // selection. The others select the pressed item at once.
        if (item != null && (flags & 0x80) == 0) {
            if ((flags & 0x100) != 0) {
                if (item.index != selectedIndex && selectedIndex != -1) {
                    selectIndex(-1);
                }
            } else {
                selectIndex(item.index);
            }
        }
        return true;
    }

    public final boolean onPointerReleased(int pointerX, int pointerY) {
        int dTotal;
        // A release after a drag turns the last drag delta into a fling of at most 10 pixels per
        // tick.
        if ((dTotal = dragX + dragY) != 0) {

            if ((flags & 0x20) != 0) {
                if (dragY != 0) {
                    flingVelocity = dragY;
                }
            } else if (dragX != 0) {
                flingVelocity = dragX;
            }
            if (flingVelocity > 10) {
                flingVelocity = 10;
            } else if (flingVelocity < -10) {
                flingVelocity = -10;
            }
        }
        // && binds tighter than ||. A real position is always handled; a release at -1 is handled
        // only for lists with flag 0x80 or 0x100 that have no selection, and then uses the last
        // touch point.
        if (pointerX != -1 || (flags & 0x180) != 0 && selectedIndex == -1) {
            int x;
            int y;
            ScrollItem item;
            if (pointerX == -1) {
                x = touchX;
                y = touchY;
            } else {
                x = pointerX;
                y = pointerY;
            }
            if (dTotal == 0) {
                if ((item = findItemAt(x, y)) != null) {
                    if (item.index == selectedIndex) {
                        // Tapping the item that is already selected sends key -5 through the
                        // canvas's tapKey.
                        WCP20103D.canvas.tapKey(-5);
                    } else {
                        if (selectedIndex == -1) {
                            // With nothing selected, the tapped item's neighbour that is closer to
                            // the centre is treated as selected, so that a single step reaches the
                            // tapped item.
                            selectedIndex = pickCloser(item.index == 0
                                    ? getItemAt(itemCount - 1)
                                    : getItemAt(item.index - 1),
                                    item.index == itemCount - 1
                                    ? getItemAt(0)
                                    : getItemAt(item.index + 1)).index;
                        }
                        // Chooses the step direction and handles the wrap. With 5 items, a move
                        // from 0 to 4 steps back, and a move from 4 to 0 steps forward.
                        if ((item.index < selectedIndex && (item.index != 0 || selectedIndex != itemCount - 1)) || (selectedIndex == 0 && item.index == itemCount - 1)) {
                            selectPrevious();
                        } else {
                            selectNext();
                        }
                    }
                } else if (selectedIndex == -1) {
                    // A tap on empty space with no selection snaps to the nearest item, starting
                    // from whichever of its neighbours is closer to the centre.
                    ScrollItem nearest = findNearestItem();
                    ScrollItem picked = pickCloser(nearest.index == 0
                            ? getItemAt(itemCount - 1)
                            : getItemAt(nearest.index - 1),
                            nearest.index == itemCount - 1 ? getItemAt(0) : getItemAt(nearest.index + 1));
                    selectedIndex = picked.index;

                    if (nearest.index - selectedIndex == -1 || nearest.index - selectedIndex == itemCount - 1) {
                        selectPrevious();
                    } else {
                        selectNext();
                    }
                }
            }
        }
        dragX = dragY = 0;
        return true;
    }

    public final void onChildAdded(GameView item) {
    }

    public final void onChildRemoved(GameView item) {
    }

    public final void paint(Graphics g) {
        // The clip is 3 pixels larger on every side so that the focus marker drawn at screenY - 3
        // stays visible.
        g.setClip(screenX - 3, screenY - 3, screenWidth + 6, screenHeight + 6);
        if ((this.flags & 4) != 0 && hasFocus()) {
            GameView.drawImage(g, 1073741839, parent.centerX(), screenY - 3, 17);
        }
        super.paint(g);
    }
}
