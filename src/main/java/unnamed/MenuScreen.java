package unnamed;

import java.util.Vector;

import com.iplay.wcp20103d.WCP20103D;

/**
 * The menus: one {@link ScrollLayout} list at a time, starting with the given one. Fire on an
 * item opens the list named by its entity type; -7 goes back one list.
 */
public final class MenuScreen extends GameView {

   /**
    * Only these two keys are handled; a repeat or any other key returns 0, so the key is not
    * taken.
    */
   private static final int KEY_BACK = 13;
   private static final int KEY_FIRE = 14;
   /** The item of list 0 that starts the table. */
   private static final int ITEM_PLAY = 1;

   /** Types of the lists opened before the one shown. */
   private final Vector history = new Vector();
   private ScrollLayout list;
   /** The item last given the focus in a list that reports it. */
   public int focusedItem = -1;

   public MenuScreen(int listType, int width, int height) {
      super(listType, 11, 0, 0, width, height, 0);
      open(listType);
   }

   private void open(int listType) {
      // Only one list is a child at a time: the old one is detached and disposed before the new
      // one is made.
      if (list != null) {
         list.detach();
         list.dispose();
      }
      type = listType;
      int row = Layout.rowHeight;
      // The list starts one row down and leaves a row free at the top and at the bottom.
      list = ScrollLayout.create(listType, 0, row, width, height - 2 * row, 0);
      // Lists that run across take one row in the middle of the screen; a list of three slots
      // (flag 0x100) is given one slot's width, a third of the screen less its two 5 pixel gaps.
      if ((list.flags & 0x10) != 0) {
         list.height = row;
         list.y = (height - row) >> 1;
         if ((list.flags & 0x100) != 0) {
            // Example: a width of 240 gives (240 - 10) / 3 = 76.
            list.width = (width - 2 * 5) / 3;
         }
      }
      addChild(list, false, true);
   }

   public void onItemFocused(int index) {
      focusedItem = index;
   }

   public int handleKey(int key, int hold, boolean repeat) {
      if (repeat || (key != KEY_BACK && key != KEY_FIRE)) {
         return 0;
      }
      if (key == KEY_BACK) {
         // History works as a stack. Back with an empty history still takes the key and keeps the
         // list shown.
         if (!history.isEmpty()) {
            int previous = ((Integer) history.lastElement()).intValue();
            history.removeElementAt(history.size() - 1);
            open(previous);
         }
         return KEY_TAKEN;
      }
      ScrollItem item = list.getSelectedItem();
      if (item == null) {
         return KEY_TAKEN;
      }
      // The choice is recorded from the item's index before any next list opens.
      switch (type) {
         case 14:
            Flags.modeChoice = item.index;
            Profiler.mode(item.index);
            break;
         case 33:
         case 35:
         case 36:
            Flags.optionChoice = item.index;
            break;
         case 41:
            Flags.enabled = item.index == 0;
            break;
         default:
            break;
      }
      // Play on list 0 leaves the menus for screen 13 instead of opening a list.
      if (type == 0 && item.type == ITEM_PLAY) {
         WCP20103D.instance.setScreen(13);
         return KEY_TAKEN;
      }
      // The current type is pushed only when the item's type names a list in typeTable. Otherwise
      // the list stays open and the history is unchanged.
      for (int i = 0; i < ScrollLayout.typeTable.length; i++) {
         if (ScrollLayout.typeTable[i][0] == item.type) {
            history.addElement(new Integer(type));
            open(item.type);
            break;
         }
      }
      return KEY_TAKEN;
   }
}
