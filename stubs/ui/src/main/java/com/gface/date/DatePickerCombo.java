package com.gface.date;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * STAND-IN for the GFace <code>DatePickerCombo</code> widget
 * (com.gface.date), which no package registry serves.
 * 
 * A small SWT replacement with only the members the project calls: a text
 * field holding the date in the combo's date format, and a drop-down button
 * that opens an SWT calendar (<code>DateTime</code>) to pick the date.
 * An empty text means no date. The GFace date picker style bits are not
 * used: the SWT calendar has none of those options.
 */
public class DatePickerCombo extends Composite
{
  private Text text = null;
  private Button button = null;

  // the calendar popup, while it is open
  private Shell popup = null;
  private DateTime calendar = null;
  private Listener outsideListener = null;
  private String textBeforePopup = null;

  private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
  private boolean editable = true;

  /**
   * @param parent the parent composite
   * @param style the SWT style of the combo (e.g. SWT.BORDER)
   * @param dpStyle the GFace date picker style; not used
   */
  public DatePickerCombo(Composite parent, int style, int dpStyle)
  {
    super(parent, style);

    GridLayout layout = new GridLayout(2, false);
    layout.marginWidth = 0;
    layout.marginHeight = 0;
    layout.horizontalSpacing = 0;
    setLayout(layout);

    // the text gets a border of its own when the combo has none
    int textStyle = SWT.SINGLE;
    if ((style & SWT.BORDER) == 0)
      textStyle |= SWT.BORDER;
    text = new Text(this, textStyle);
    text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

    button = new Button(this, SWT.ARROW | SWT.DOWN);
    button.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
    button.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        if (popup != null)
          closeCalendar();
        else
          openCalendar();
      }
    });

    addListener(SWT.Dispose, new Listener()
    {
      public void handleEvent(Event event)
      {
        closeCalendar();
      }
    });
  }

  /**
   * Sets the format the date is shown and typed in.
   * @param format
   */
  public void setDateFormat(DateFormat format)
  {
    checkWidget();
    Date date = getDate();
    if (format != null)
      dateFormat = format;
    setDate(date);
  }

  /**
   * Returns the date, or null if the text is empty or no date.
   * @return Date
   */
  public Date getDate()
  {
    checkWidget();
    String s = text.getText();
    if (s == null || s.trim().length() == 0)
      return null;

    try
    {
      return dateFormat.parse(s.trim());
    }
    catch (ParseException e)
    {
      return null;
    }
  }

  /**
   * Sets the date; null empties the combo.
   * @param date
   */
  public void setDate(Date date)
  {
    checkWidget();
    if (date == null)
      text.setText("");
    else
      text.setText(dateFormat.format(date));
  }

  /**
   * Returns the text of the combo, as shown or typed.
   * @return String
   */
  public String getText()
  {
    checkWidget();
    return text.getText();
  }

  /**
   * Sets whether the date can be typed or picked.
   * @param editable
   */
  public void setEditable(boolean editable)
  {
    checkWidget();
    this.editable = editable;
    text.setEditable(editable);
    button.setEnabled(editable && getEnabled());
    if (!editable)
      closeCalendar();
  }

  public void setEnabled(boolean enabled)
  {
    super.setEnabled(enabled);
    text.setEnabled(enabled);
    button.setEnabled(enabled && editable);
    if (!enabled)
      closeCalendar();
  }

  public void setToolTipText(String string)
  {
    super.setToolTipText(string);
    text.setToolTipText(string);
    button.setToolTipText(string);
  }

  public boolean setFocus()
  {
    checkWidget();
    return text.setFocus();
  }

  /**
   * A height hint of 0 (callers lay the combo out with RowData(width, 0))
   * means the preferred height.
   */
  public Point computeSize(int wHint, int hHint, boolean changed)
  {
    // SWT's own Composite.computeSize returns any hint other than SWT.DEFAULT as that size, so a
    // height hint of 0 would give a height of 0 there, while this stub gives the preferred height.
    if (hHint == 0)
      hHint = SWT.DEFAULT;
    return super.computeSize(wHint, hHint, changed);
  }

  /*
   * Opens the calendar below the combo, on the current date or today
   */
  private void openCalendar()
  {
    if (!editable || !getEnabled())
      return;

    textBeforePopup = text.getText();

    popup = new Shell(getShell(), SWT.NO_TRIM | SWT.ON_TOP);
    popup.setLayout(new FillLayout());
    calendar = new DateTime(popup, SWT.CALENDAR | SWT.BORDER);

    Calendar cal = Calendar.getInstance();
    Date date = getDate();
    if (date != null)
      cal.setTime(date);
    calendar.setDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
        cal.get(Calendar.DAY_OF_MONTH));

    // a picked day goes into the text; a double click or Enter closes
    calendar.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        takeCalendarDate();
      }

      public void widgetDefaultSelected(SelectionEvent e)
      {
        takeCalendarDate();
        closeCalendar();
        text.setFocus();
      }
    });

    // Escape closes and restores the text, Enter closes
    calendar.addListener(SWT.Traverse, new Listener()
    {
      public void handleEvent(Event event)
      {
        if (event.detail == SWT.TRAVERSE_ESCAPE)
        {
          event.doit = false;
          text.setText(textBeforePopup);
          closeCalendar();
          text.setFocus();
        }
        else if (event.detail == SWT.TRAVERSE_RETURN)
        {
          event.doit = false;
          takeCalendarDate();
          closeCalendar();
          text.setFocus();
        }
      }
    });

    // a click outside the calendar closes it
    outsideListener = new Listener()
    {
      public void handleEvent(Event event)
      {
        if (event.widget == button)
          return;
        if (event.widget instanceof Control &&
            ((Control) event.widget).getShell() == popup)
          return;
        closeCalendar();
      }
    };
    getDisplay().addFilter(SWT.MouseDown, outsideListener);

    // place the calendar below the combo, inside the monitor
    popup.pack();
    Point size = popup.getSize();
    Rectangle bounds = getDisplay().map(getParent(), null, getBounds());
    Rectangle area = getMonitor().getClientArea();
    int x = Math.max(area.x, Math.min(bounds.x, area.x + area.width - size.x));
    int y = bounds.y + bounds.height;
    if (y + size.y > area.y + area.height)
      y = Math.max(area.y, bounds.y - size.y);
    popup.setLocation(x, y);
    popup.open();
    calendar.setFocus();
  }

  /*
   * Puts the date of the calendar into the text
   */
  private void takeCalendarDate()
  {
    if (calendar == null || calendar.isDisposed())
      return;

    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(calendar.getYear(), calendar.getMonth(), calendar.getDay());
    setDate(cal.getTime());
  }

  /*
   * Closes the calendar if it is open
   */
  private void closeCalendar()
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
      calendar = null;
    }
  }
}
