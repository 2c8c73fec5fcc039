package com.gface.custom;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TypedListener;

/**
 * STAND-IN for the GFace <code>SearchBox</code> widget (com.gface.custom),
 * which no package registry serves.
 * 
 * A small SWT replacement with only the members the project calls: a text
 * field with a drop-down list of the items (set by the caller) that contain
 * the typed text, ignoring case. The list follows the typing; a click on an
 * entry, or Enter on the entry chosen with the arrow keys, puts the item into
 * the text and notifies the selection listeners. The text may also hold a
 * value that is not an item.
 * 
 * The selection index is the index, in the items given to setItems, of the
 * item the text holds, or -1 if the text holds none. A Move event (the
 * callers send one as the mouse moves) places the open list again below
 * the box.
 */
public class SearchBox extends Composite
{
  // the most entries the list shows without scrolling
  private static final int VISIBLE_ITEMS = 8;

  private Text text = null;

  // the drop-down list, while it is open
  private Shell popup = null;
  private List list = null;
  private Listener outsideListener = null;

  private String[] items = new String[0];

  // for each list entry, its index in items
  private int[] shown = new int[0];

  // the item last picked, or -1
  private int selectionIndex = -1;

  private boolean editable = true;

  // true while the text is set by the program rather than typed
  private boolean settingText = false;

  public SearchBox(Composite parent, int style)
  {
    super(parent, style);
    setLayout(new FillLayout());

    // the text gets a border of its own when the box has none
    int textStyle = SWT.SINGLE;
    if ((style & SWT.BORDER) == 0)
      textStyle |= SWT.BORDER;
    text = new Text(this, textStyle);

    // filter the items as the user types
    text.addListener(SWT.Modify, new Listener()
    {
      public void handleEvent(Event event)
      {
        if (settingText)
          return;
        textTyped();
      }
    });

    // arrow keys move in the list
    text.addListener(SWT.KeyDown, new Listener()
    {
      public void handleEvent(Event event)
      {
        if (event.keyCode == SWT.ARROW_DOWN)
        {
          event.doit = false;
          if (popup == null)
            openList();
          else
            moveInList(1);
        }
        else if (event.keyCode == SWT.ARROW_UP)
        {
          event.doit = false;
          moveInList(-1);
        }
      }
    });

    // Enter picks the chosen entry, Escape closes the list
    text.addListener(SWT.Traverse, new Listener()
    {
      public void handleEvent(Event event)
      {
        if (popup == null)
          return;
        if (event.detail == SWT.TRAVERSE_RETURN)
        {
          event.doit = false;
          if (list.getSelectionIndex() >= 0)
            pick(list.getSelectionIndex());
          else
            closeList();
        }
        else if (event.detail == SWT.TRAVERSE_ESCAPE)
        {
          event.doit = false;
          closeList();
        }
      }
    });

    // place the open list again when the box is told it moved
    addListener(SWT.Move, new Listener()
    {
      public void handleEvent(Event event)
      {
        placeList();
      }
    });

    addListener(SWT.Dispose, new Listener()
    {
      public void handleEvent(Event event)
      {
        closeList();
      }
    });
  }

  /**
   * Sets the items the box searches in.
   * @param items
   */
  public void setItems(String[] items)
  {
    checkWidget();
    this.items = (items == null) ? new String[0] : (String[]) items.clone();
    selectionIndex = -1;
    if (popup != null)
      fillList();
  }

  /**
   * Returns the index in the items of the item the text holds, or -1.
   * @return int
   */
  public int getSelectionIndex()
  {
    checkWidget();
    String s = text.getText();
    if (selectionIndex >= 0 && selectionIndex < items.length &&
        s.equals(items[selectionIndex]))
      return selectionIndex;
    return indexOf(s);
  }

  public String getText()
  {
    checkWidget();
    return text.getText();
  }

  /**
   * Sets the text without opening the list or notifying the listeners.
   * @param string
   */
  public void setText(String string)
  {
    checkWidget();
    settingText = true;
    try
    {
      text.setText(string == null ? "" : string);
    }
    finally
    {
      settingText = false;
    }
    selectionIndex = -1;
    closeList();
  }

  /**
   * Sets whether the text can be typed and an item picked.
   * @param editable
   */
  public void setEditable(boolean editable)
  {
    checkWidget();
    this.editable = editable;
    text.setEditable(editable);
    if (!editable)
      closeList();
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    text.setEnabled(enabled);
    if (!enabled)
      closeList();
  }

  public void setToolTipText(String string)
  {
    super.setToolTipText(string);
    text.setToolTipText(string);
  }

  public boolean setFocus()
  {
    checkWidget();
    return text.setFocus();
  }

  /**
   * Adds a listener told when an item is picked.
   * @param listener
   */
  public void addSelectionListener(SelectionListener listener)
  {
    checkWidget();
    if (listener == null)
      SWT.error(SWT.ERROR_NULL_ARGUMENT);
    TypedListener typedListener = new TypedListener(listener);
    addListener(SWT.Selection, typedListener);
    addListener(SWT.DefaultSelection, typedListener);
  }

  /*
   * The user changed the text: show the matching items, and tell the
   * listeners when the text came to hold another item
   */
  private void textTyped()
  {
    if (!editable)
      return;

    int before = selectionIndex;
    selectionIndex = indexOf(text.getText());

    if (popup == null)
      openList();
    else
      fillList();

    if (selectionIndex >= 0 && selectionIndex != before)
      notifyListeners(SWT.Selection, new Event());
  }

  /*
   * Puts the entry of the list into the text and tells the listeners
   */
  private void pick(int listIndex)
  {
    if (listIndex < 0 || listIndex >= shown.length)
      return;

    int index = shown[listIndex];
    settingText = true;
    try
    {
      text.setText(items[index]);
      text.setSelection(items[index].length());
    }
    finally
    {
      settingText = false;
    }
    selectionIndex = index;
    closeList();
    text.setFocus();
    notifyListeners(SWT.Selection, new Event());
  }

  /*
   * Returns the index of the first item equal to the string, or -1
   */
  private int indexOf(String s)
  {
    if (s == null)
      return -1;
    for (int i = 0; i < items.length; i++)
    {
      if (s.equals(items[i]))
        return i;
    }
    return -1;
  }

  /*
   * Opens the list below the box
   */
  private void openList()
  {
    if (!editable || !getEnabled() || popup != null)
      return;

    popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
    popup.setLayout(new FillLayout());
    list = new List(popup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
    // a click or a double click on an entry picks it, once the list is done
    // with the mouse event
    Listener clickListener = new Listener()
    {
      public void handleEvent(Event event)
      {
        // not a click on the scroll bar
        if (event.type == SWT.MouseUp &&
            event.x >= list.getClientArea().width)
          return;

        final int listIndex = list.getSelectionIndex();
        getDisplay().asyncExec(new Runnable()
        {
          public void run()
          {
            if (!isDisposed() && popup != null)
              pick(listIndex);
          }
        });
      }
    };
    list.addListener(SWT.MouseUp, clickListener);
    list.addListener(SWT.DefaultSelection, clickListener);

    // a click outside the box and its list closes the list
    outsideListener = new Listener()
    {
      public void handleEvent(Event event)
      {
        if (event.widget == text)
          return;
        if (event.widget instanceof Control &&
            ((Control) event.widget).getShell() == popup)
          return;
        closeList();
      }
    };
    getDisplay().addFilter(SWT.MouseDown, outsideListener);

    fillList();
  }

  /*
   * Lists the items holding the text, ignoring case; all of them when the
   * text is empty. The list hides when none matches.
   */
  private void fillList()
  {
    if (popup == null)
      return;

    String filter = text.getText().trim().toLowerCase();
    int[] matches = new int[items.length];
    int count = 0;
    for (int i = 0; i < items.length; i++)
    {
      if (items[i] != null &&
          (filter.length() == 0 || items[i].toLowerCase().indexOf(filter) > -1))
        matches[count++] = i;
    }

    shown = new int[count];
    String[] entries = new String[count];
    for (int i = 0; i < count; i++)
    {
      shown[i] = matches[i];
      entries[i] = items[matches[i]];
    }
    list.setItems(entries);

    if (count == 0)
    {
      popup.setVisible(false);
      return;
    }
    placeList();
    if (!popup.isVisible())
      popup.setVisible(true);
  }

  /*
   * Places the open list below the box, as wide as the box
   */
  private void placeList()
  {
    if (popup == null || popup.isDisposed() || isDisposed())
      return;

    int rows = Math.max(1, Math.min(VISIBLE_ITEMS, shown.length));
    int width = getSize().x;
    int height = list.computeSize(width, rows * list.getItemHeight()).y;
    Rectangle bounds = getDisplay().map(getParent(), null, getBounds());
    Rectangle area = getMonitor().getClientArea();
    int y = bounds.y + bounds.height;
    if (y + height > area.y + area.height)
      y = Math.max(area.y, bounds.y - height);
    popup.setBounds(bounds.x, y, width, height);
  }

  /*
   * Moves the choice in the list up or down
   */
  private void moveInList(int step)
  {
    if (popup == null || !popup.isVisible() || list.getItemCount() == 0)
      return;

    int index = list.getSelectionIndex() + step;
    if (index < 0)
      index = 0;
    if (index >= list.getItemCount())
      index = list.getItemCount() - 1;
    list.setSelection(index);
    list.showSelection();
  }

  /*
   * Closes the list if it is open
   */
  private void closeList()
  {
    if (outsideListener != null)
    {
      if (!getDisplay().isDisposed())
        getDisplay().removeFilter(SWT.MouseDown, outsideListener);
      outsideListener = null;
    }
    if (popup != null)
    {
      if (!popup.isDisposed())
        popup.dispose();
      popup = null;
      list = null;
    }
    shown = new int[0];
  }
}
