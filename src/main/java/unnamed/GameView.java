package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.iplay.wcp20103d.WCP20103D;

/**
 * The base of every view. Views form a tree: {@link #child} is the first child, {@link #next}
 * the following sibling. The tree methods run the lifecycle hooks, which do nothing here.
 */
public abstract class GameView {

   /** State: the view waits for its loading steps and is not drawn. As a world flag: a loading
       run started since the canvas last read its total. */
   public static final int LOADING = 8192;
   /** State: the view has loaded once. */
   public static final int LOADED = 0x800000;
   /** Bit of handleKey's result: the key was used. */
   public static final int KEY_TAKEN = 0x1000000;
   /** Style bit: the children scroll across instead of down. */
   public static final int STYLE_ACROSS = 0x10000;

   /**
    * These are the event codes onPointer tells apart; any other code counts as a release.
    */
   private static final int POINTER_PRESSED = 21;
   private static final int POINTER_DRAGGED = 23;

   /** Time spent adding views, to be left out of the game time. */
   private static long pendingTime = 0;
   /**
    * The cache keeps images for the whole run: nothing here removes an entry.
    */
   private static final Hashtable images = new Hashtable();

   public int type;
   public int kind;
   public int x;
   public int y;
   public int width;
   public int height;
   /** The view's rectangle on the screen, as last drawn. */
   public int screenX;
   public int screenY;
   public int screenWidth;
   public int screenHeight;
   public int scrollOffset;
   public int dragX;
   public int dragY;
   public int touchX;
   public int touchY;
   public int autoScrollTime;
   public int autoScrollDuration;
   public int style;
   public int selectedStyle;
   public int fadeStyle;
   public int focusIndex = -1;
   public GameView linkedView;
   public int lastX;
   public int lastY;
   public int diff;

   public GameView parent;
   public GameView child;
   public GameView next;
   private GameView focused;
   private int state;
   private int flags;
   private int layoutMode;

   public GameView(int type, int kind, int x, int y, int width, int height, int diff) {
      this.type = type;
      this.kind = kind;
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
      this.diff = diff;
   }

   //=========================================================================
   // Hooks.
   //=========================================================================

   public void onAttach() {
   }

   public void onDetach() {
   }

   /** Steps the coming loading run takes. */
   public int countUnset() {
      return 0;
   }

   public void onResume() {
   }

   /** Runs when the loading has finished. */
   public void onStart() {
   }

   public void onPause() {
   }

   /** One loading step; true when the loading has finished. */
   public boolean updateLoad() {
      return true;
   }

   public int adjustTime(int time) {
      return time;
   }

   public void onTick(int timeDelta) {
   }

   public boolean isPaused() {
      return false;
   }

   /** The pointer dragged; true when the view used it. */
   public boolean onPointerDragged(int pointerX, int pointerY) {
      return false;
   }

   /** The pointer went down; true when the view used it. */
   public boolean onPointerPressed(int pointerX, int pointerY) {
      return false;
   }

   public boolean onPointerReleased(int pointerX, int pointerY) {
      return false;
   }

   public void onChildAdded(GameView view) {
   }

   public void onChildRemoved(GameView view) {
   }

   /** Returns {@link #KEY_TAKEN} when the key was used; other keys go on to the focused child. */
   public int handleKey(int key, int hold, boolean repeat) {
      return 0;
   }

   public void release() {
   }

   public void onFocusChanged(boolean hasFocus) {
   }

   public void paint(Graphics g, int x, int y, boolean focused) {
   }

   /** Draws the children, moved by the scroll offset. */
   public void paint(Graphics g) {
      boolean across = (style & STYLE_ACROSS) != 0;
      for (GameView view = child; view != null; view = view.next) {
         // Across scrolls x only, and down scrolls y only. The focused child is drawn as focused.
         view.draw(g, screenX + view.x - (across ? scrollOffset : 0), screenY + view.y - (across ? 0 : scrollOffset),
               view.width, view.height, view == focused);
      }
   }

   public void paintOverlay(Graphics g) {
   }

   //=========================================================================
   // The tree.
   //=========================================================================

   /** Links the view as the first or the last child, focused if asked, and resumes it. */
   public final void addChild(GameView view, boolean first, boolean focus) {
      long start = System.currentTimeMillis();
      view.parent = this;
      // The old sibling link is cleared. A view still in another parent's list must be detached
      // first.
      view.next = null;
      // With first set or no children, the view becomes the head; otherwise it goes last.
      if (first || child == null) {
         view.next = child;
         child = view;
      } else {
         GameView last = child;
         while (last.next != null) {
            last = last.next;
         }
         last.next = view;
      }
      // Focus is given before onAttach, so the hooks already see the view focused.
      if (focus) {
         view.activate();
      }
      // The hooks run in the order onAttach, onChildAdded, onResume.
      view.onAttach();
      onChildAdded(view);
      view.onResume();
      pendingTime += System.currentTimeMillis() - start;
   }

   /** Unlinks the view from its parent. */
   public final void detach() {
      GameView from = parent;
      if (from == null) {
         return;
      }
      if (from.child == this) {
         from.child = next;
      } else {
         GameView before = from.child;
         // The view must be in its parent's list; otherwise before runs out to null.
         while (before.next != this) {
            before = before.next;
         }
         before.next = next;
      }
      if (from.focused == this) {
         from.focused = null;
      }
      // The links are cleared before the hooks, so onDetach sees a view out of the tree.
      parent = null;
      next = null;
      onPause();
      onDetach();
      from.onChildRemoved(this);
   }

   /** Removes and releases the children of the given type. */
   public final void close(int childType) {
      GameView view = child;
      while (view != null) {
         // next is read first because detach clears it.
         GameView following = view.next;
         if (view.type == childType) {
            view.detach();
            view.dispose();
         }
         view = following;
      }
   }

   /** Releases the view and everything under it. */
   public final void dispose() {
      // The view is released before its children. dispose does not unlink anything.
      release();
      for (GameView view = child; view != null; view = view.next) {
         view.dispose();
      }
   }

   public final void destroy() {
      dispose();
   }

   /** The child at the index; -1 is the top child. */
   public final GameView child(int index) {
      GameView view = child;
      // -1 walks to the last child, drawn on top. An index past the end, or no child, gives null.
      // Example: A, B, C: 1 is B, -1 is C.
      while (view != null && (index == -1 ? view.next != null : index-- > 0)) {
         view = view.next;
      }
      return view;
   }

   /** Gives the view the focus in its parent. */
   public final void activate() {
      // Without a parent, or when already focused, nothing happens. The old focus hears first.
      if (parent != null && parent.focused != this) {
         if (parent.focused != null) {
            parent.focused.onFocusChanged(false);
         }
         parent.focused = this;
         onFocusChanged(true);
      }
   }

   public final boolean hasFocus() {
      return parent != null && parent.focused == this;
   }

   /** True while the view is in the game world. */
   public final boolean isShown() {
      GameView view = this;
      // This climbs to the root, so a view in a detached subtree is not shown.
      while (view.parent != null) {
         view = view.parent;
      }
      return view == GameCanvas.gameWorld;
   }

   public final int centerX() {
      // Uses the rectangle last drawn; the shift halves the width.
      return screenX + (screenWidth >> 1);
   }

   //=========================================================================
   // State, flags and style.
   //=========================================================================

   public final void setState(int value) {
      state = value;
   }

   /** Sets or clears state bits; entering {@link #LOADING} raises the world's flag. */
   public final void setState(int bit, boolean on) {
      if (on) {
         state |= bit;
         // Only the world's flag marks a new loading run, and it needs the world to exist.
         if ((bit & LOADING) != 0 && GameCanvas.gameWorld != null) {
            GameCanvas.gameWorld.setFlag(LOADING, true);
         }
      } else {
         state &= ~bit;
      }
   }

   public final boolean hasState(int bit) {
      return (state & bit) != 0;
   }

   public final void setFlag(int bit, boolean on) {
      flags = on ? flags | bit : flags & ~bit;
   }

   public final boolean hasFlag(int bit) {
      return (flags & bit) != 0;
   }

   public final void applyStyle(int mask, int value) {
      // Only the mask bits change. Example: style 0x10003, mask 0x3, value 0x1 gives 0x10001.
      style = (style & ~mask) | (value & mask);
   }

   public final void setLayoutMode(int mode) {
      layoutMode = mode;
   }

   public final void invalidate() {
      refresh();
   }

   public static void refresh() {
      if (WCP20103D.canvas != null) {
         WCP20103D.canvas.repaint();
      }
   }

   //=========================================================================
   // Loading.
   //=========================================================================

   /** Steps of the loading run that starts, read once: the flag is cleared. */
   public final int getLoadTotal() {
      // The world flag is cleared so the same run is not counted twice.
      setFlag(LOADING, false);
      return countLoad();
   }

   private int countLoad() {
      // A loading view counts its unset steps plus one for the step that finishes it.
      int total = hasState(LOADING) ? countUnset() + 1 : 0;
      for (GameView view = child; view != null; view = view.next) {
         total += view.countLoad();
      }
      return total;
   }

   public final boolean isLoading() {
      return findLoading() != null;
   }

   /**
    * Depth first, self before children: parents load before their children, and children load in
    * list order.
    */
   private GameView findLoading() {
      if (hasState(LOADING)) {
         return this;
      }
      for (GameView view = child; view != null; view = view.next) {
         GameView found = view.findLoading();
         if (found != null) {
            return found;
         }
      }
      return null;
   }

   /** One step of the first loading view; true when no view is left loading. */
   public final boolean loadStep() {
      GameView view = findLoading();
      // One step of one view per call. A finished view becomes LOADED and starts.
      if (view != null && view.updateLoad()) {
         view.setState(LOADING, false);
         view.setState(LOADED, true);
         view.onStart();
      }
      // Checked after onStart, which may begin further loading.
      return findLoading() == null;
   }

   public static boolean hasPendingTime() {
      return pendingTime > 0;
   }

   public static long takePendingTime() {
      long time = pendingTime;
      pendingTime = 0;
      return time;
   }

   //=========================================================================
   // Running.
   //=========================================================================

   /** Ticks every loaded view that is not paused. */
   public final void update(int delta) {
      // A loading or paused view skips its own tick, but its children still update.
      if (!hasState(LOADING) && !isPaused()) {
         onTick(adjustTime(delta));
      }
      GameView view = child;
      while (view != null) {
         // next is read first, since a child may unlink itself while ticking.
         GameView following = view.next;
         view.update(delta);
         view = following;
      }
   }

   /** The world's screen view resumes. */
   public final void resume() {
      if (child != null) {
         child.onResume();
      }
   }

   /** A key for the world's screen view. */
   public final void onKey(int key, int hold, boolean repeat) {
      if (child != null) {
         child.dispatchKey(key, hold, repeat);
      }
   }

   private int dispatchKey(int key, int hold, boolean repeat) {
      int result = handleKey(key, hold, repeat);
      // The key goes to the focused child only when it was not taken here and that child is still
      // this view's.
      if ((result & KEY_TAKEN) == 0 && focused != null && focused.parent == this) {
         result = focused.dispatchKey(key, hold, repeat);
      }
      return result;
   }

   /** A pointer event for the top view under the point, then its parents until one uses it. */
   public final void onPointer(int event, int pointerX, int pointerY) {
      for (GameView view = viewAt(pointerX, pointerY); view != null; view = view.parent) {
         boolean used;
         if (event == POINTER_PRESSED) {
            used = view.onPointerPressed(pointerX, pointerY);
         } else if (event == POINTER_DRAGGED) {
            used = view.onPointerDragged(pointerX, pointerY);
         } else {
            used = view.onPointerReleased(pointerX, pointerY);
         }
         if (used) {
            return;
         }
      }
   }

   private GameView viewAt(int pointerX, int pointerY) {
      GameView found = null;
      for (GameView view = child; view != null; view = view.next) {
         // The last matching child, the one drawn on top, wins. Loading views are not hit. This
         // relies on the last drawn rectangles.
         if (!view.hasState(LOADING) && pointerX >= view.screenX && pointerY >= view.screenY
               && pointerX < view.screenX + view.screenWidth && pointerY < view.screenY + view.screenHeight) {
            found = view;
         }
      }
      // The search recurses into the hit child; with none hit, this view takes the event.
      return found == null ? this : found.viewAt(pointerX, pointerY);
   }

   /** Draws the view at a place on the screen; the clip is restored afterwards. */
   public final void draw(Graphics g, int x, int y, int w, int h, boolean focused) {
      // A loading view keeps its old screen rectangle and draws nothing, its children included.
      if (hasState(LOADING)) {
         return;
      }
      screenX = x;
      screenY = y;
      screenWidth = w;
      screenHeight = h;
      // The clip is saved because the paint hooks may change it.
      int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
      paint(g, x, y, focused);
      paint(g);
      paintOverlay(g);
      g.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   /** Draws image id & 0xffff, loaded once from /img{id}.png. */
   public static void drawImage(Graphics g, int id, int x, int y, int anchor) {
      // Only the low 16 bits name the image, so ids differing above bit 15 share one.
      Integer key = new Integer(id & 0xffff);
      Image image = (Image) images.get(key);
      if (image == null) {
         try {
            image = Image.createImage("/img" + key + ".png");
         } catch (IOException e) {
            // A missing image draws nothing and is tried again on the next call.
            return;
         }
         images.put(key, image);
      }
      g.drawImage(image, x, y, anchor);
   }
}
