/*
 * A JFace dialog that lets a user add, edit or view one fund quote made of a date, an asset
 * manager, a symbol, and high and close prices. The mode given to the constructor decides which
 * fields can be changed. Outside add mode, the date, manager and symbol are locked, and the
 * manager is found from the current quote's symbol through a Hibernate query. createDialogArea
 * builds the widgets and keeps them in fields, which isValid, insertData and updateData read when
 * OK is pressed. Picking a manager refills the symbol box, and managerList and symbolList hold the
 * objects behind the box items; when saving fails, handleUpdateError shows the error and the
 * dialog stays open.
 */
package com.dorvira.common.ui.fund;

import com.gface.custom.SearchBox;
import com.gface.date.DatePickerCombo;
import com.dorvira.common.dao.CategoryDAO;
import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.dao.SymbolCategoryDAO;
import com.dorvira.common.dao.SymbolDAO;
import com.dorvira.common.download.TempIdGenerator;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.model.GvQuoteId;
import com.dorvira.common.model.GvSymbol;
import com.dorvira.common.model.GvSymbolCategory;
import com.dorvira.common.orm.exceptions.InfrastructureException;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.GVCommonUIConstant;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.common.ui.util.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.hibernate.EntityMode;
import org.hibernate.NonUniqueObjectException;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;

public class QuoteDataEntryDialog extends Dialog 
{
  /**
   * Values for the mode argument, compared with == and !=. Any other value locks fields the way
   * edit mode does, but on OK it saves nothing and the dialog still closes.
   */
  public static int MODE_ADD = 5;
  public static int MODE_EDIT = 10;
  public static int MODE_VIEW = 15;
  
  
  /**
   * Loaded once for the class; it supplies every label, tooltip, title and error text by key.
   */
  private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
  private static int DEFAULT_FIELD_WIDTH = 100;
  private final static SimpleDateFormat formatter = GVCommonUIConstant.DEFAULT_DATE_FORMATTER;
  
  private DatePickerCombo dateCombo = null;
  private GvExchange exchange = null; 
  private GvCategory managerCat = null; 
  /**
   * Manager categories in the same order as the manager box items, so a selection index maps
   * straight to a GvCategory. It stays null when managerCat is null.
   */
  private List managerList = null;
  /**
   * Symbols behind the current symbol box items. It is replaced each time initSymbolSearchBox runs
   * for a category that has a symbol set.
   */
  private List symbolList = null; 
  private SearchBox symbolSearchBox = null; 
  private SearchBox managerSearchBox = null; 
  private Text highPriceText = null;
  private Text closePriceText = null;
  private int mode = 0;
  /**
   * Quote being edited or viewed. In add mode it stays null until insertData creates one, after
   * which handleUpdateError can print it.
   */
  private GvQuote currentQuote = null; 

  /**
   * Constructor
   * @param parentShell the parent shell
   * @param ex the exchange of new symbols
   * @param managerCat root category of asset managers
   */
  public QuoteDataEntryDialog(Shell parentShell, GvExchange ex, GvCategory managerCat) 
  {
    // Add mode with no starting quote.
    this(parentShell, MODE_ADD, ex, managerCat, null);
  }

  /**
   * When mode is not MODE_ADD, the quote must have an id with a symbol, and managerCat must be
   * set, because addChildControls reads all of these without null checks to find the manager.
   */
  public QuoteDataEntryDialog(Shell parentShell, int mode, GvExchange ex, GvCategory managerCat, GvQuote q) 
  {
    super(parentShell);
    this.managerCat = managerCat;
    this.exchange = ex;
    this.mode = mode; 
    this.currentQuote = q;
  }
  
  /**
   * Create the dialog area with the quote entry fields
   * @param parent
   * @return
   */
  protected Control createDialogArea(Composite parent) 
  {
    //  Create the container
    final Composite compo = (Composite) super.createDialogArea(parent);
    // The title is set on the shell, so it replaces the shell's own title.
    compo.getShell().setText(
        ResourceBundleUtil.getResourceString(resourceBundle, "quote.dialog.title"));

    // Any failure while building controls is reported and the dialog is closed; this includes the
    // manager-not-found exception. The composite is still returned.
    try 
    {
      //  The grid layout .. two columns
      GridLayout layout = new GridLayout(2, false);
      // Left and right margins of 10 pixels around the label and field columns.
      layout.marginLeft = 10;
      layout.marginRight = 10;
      compo.setLayout(layout);
      addChildControls(compo);
    } 
    catch (Throwable e) 
    {
      //  Simply close the dialog and open an error
      SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
          ResourceBundleUtil.getResourceString(resourceBundle, "error.unknown"), e.getMessage(), e);
      this.close();
    }

    return compo;
  }

  /**
   * Create the child components for the dialog
   * @param parent
   */
  private void addChildControls(final Composite parent) throws Exception
  {
    // Creates label and field pairs in the two-column grid, in the row order date, manager,
    // symbol, high, close, last update. Each label takes the first column and its field the
    // second, so the order of creation decides the layout.
    Label dateLabel = new Label(parent, SWT.NONE);
    dateLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle,
        "quote.date.label"));
    dateLabel.setLayoutData(new GridData(SWT.BEGINNING,
        SWT.CENTER, false, false, 1, 1));
    // The date combo sits in its own RowLayout composite, so its width comes from RowData rather
    // than from the grid cell.
    Composite dateCompo = new Composite(parent, SWT.NONE);
    dateCompo.setLayout(new RowLayout());
    dateCompo.setLayoutData(new GridData(SWT.BEGINNING,
        SWT.CENTER, true, false, 1, 1));
    int dpStyle = 229;
    dateCombo = new DatePickerCombo(dateCompo, SWT.BORDER, dpStyle);
    dateCombo.setDateFormat(formatter);
    dateCombo.setLayoutData(new RowData(DEFAULT_FIELD_WIDTH, 0));
    dateCombo.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "date.tooltip"));
    // The date is part of the quote id, so it can only be changed when adding.
    if (mode != MODE_ADD)
    {
      dateCombo.setEditable(false);
      dateCombo.setEnabled(false);
    }
    
    // date
    if (currentQuote != null &&
        currentQuote.getId() != null)
    {
      // Only the id's date is shown; a quote without an id leaves the combo empty.
      dateCombo.setDate(currentQuote.getId().getDate());
    }
    
    //  Create asset managers combo
    Label managerLabel = new Label(parent, SWT.NONE);
    managerLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle,
        "quote.asset.manager.label"));
    managerLabel.setLayoutData(new GridData(SWT.BEGINNING,
        SWT.CENTER, false, false, 1, 1));
    
    
    SearchBox managerCombo = new SearchBox(parent, 
        SWT.BORDER);
    GridData managerData = new GridData(SWT.BEGINNING,
        SWT.CENTER, true, false, 1, 1);
    // The box is at least 200 pixels wide and indented 3 pixels from its column.
    managerData.minimumWidth = 200;
    managerData.horizontalIndent = 3;
    managerCombo.setLayoutData(managerData);
    managerCombo.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "searchbox.tooltip"));
    if (mode != MODE_ADD)
    {
      managerCombo.setEditable(false);
      managerCombo.setEnabled(false);
    }    
    // Kept in a field so insertData can read its text and selection index.
    managerSearchBox = managerCombo;
    
    //  Populate the combo box
    if (managerCat != null)
    {
      //  Initialize managers for combo box
      managerList = UIUtil.copySetToList(managerCat.getGvCategories(), true);
      // Items come from the manager root's child categories. The same list is kept, so box index i
      // matches managerList element i.
      managerCombo.setItems(UIUtil.copyListToArray(managerList));      
    }
    
    // symbols
    Label symbolLabel = new Label(parent, SWT.NONE);
    symbolLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle,
        "quote.symbol.name.label"));
    symbolLabel.setLayoutData(new GridData(SWT.BEGINNING,
        SWT.CENTER, false, false, 1, 1));
    SearchBox symbolCombo = new SearchBox(parent, SWT.BORDER);
    GridData symbolData = new GridData(SWT.BEGINNING,
        SWT.CENTER, true, false, 1, 1);
    symbolData.minimumWidth = 200;
    symbolData.horizontalIndent = 3;
    symbolCombo.setLayoutData(symbolData);
    symbolCombo.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "searchbox.tooltip"));
    if (mode != MODE_ADD)
    {
      symbolCombo.setEditable(false);
      symbolCombo.setEnabled(false);
    }

    // Fill the manager and symbol search boxes when not adding
    if (mode != MODE_ADD)
    {
      // Finds the manager for the quote's symbol: a child of managerCat that the symbol is linked
      // to through GvSymbolCategory. The symbol id and the manager root id are joined into the HQL
      // text.
      Session s = ORMUtil.getSession();
      Query q = s.createQuery( "select c from GvCategory as c , GvSymbol as s where  s.id = " +
          currentQuote.getId().getGvSymbol().getId() +
          " and c.parent.id = " + managerCat.getId() +
          " and c.id in (select sc.gvCategory.id from GvSymbolCategory sc where sc.gvSymbol = s)");
      List list = q.list();

      // Only the first result is used if the symbol belongs to several managers.
      if (list != null && list.size() > 0 && list.get(0) != null)
      {
        GvCategory c = (GvCategory) list.get(0);
        managerCombo.setText(c.getDescription());
        // Loads that manager's symbols, so the symbol box matches the shown manager.
        initSymbolSearchBox(c, symbolCombo);
      }
      else
      {
        //  Exception
        String [] args = new String [] { currentQuote.getId().getGvSymbol().toString() };
        // When no manager is found, the thrown exception reaches the catch in createDialogArea,
        // which reports it and closes the dialog.
        Exception ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, 
            "QuoteDataEntryDialog.error.managerNotFound",
            args));
        throw ex;
      }
    }

    if (currentQuote != null && currentQuote.getId() != null && currentQuote.getId().getGvSymbol() != null)
    {
      // Shows the symbol's description; isValid checks this text, not a selection.
      symbolCombo.setText(currentQuote.getId().getGvSymbol().getDescription());
    }
    
    //  Notify the search boxes whenever the mouse moves over the dialog
    parent.addMouseMoveListener(new MouseMoveListener()
    {
      // Each mouse move over the dialog area sends an empty SWT.Move event to both search boxes.
      public void mouseMove(MouseEvent e)
      {
        managerCombo.notifyListeners(SWT.Move, new Event());
        symbolCombo.notifyListeners(SWT.Move, new Event());
      }
    });
    symbolSearchBox = symbolCombo;
    
    //  Add listeners
    managerCombo.addSelectionListener(new SelectionAdapter()
    {
      public void widgetSelected(SelectionEvent e)
      {
        // A negative index means text was typed without picking an item, so the symbol items are
        // left as they are.
        if (managerCombo.getSelectionIndex() > -1)
        {
          GvCategory cat = (GvCategory) managerList.get(managerCombo.getSelectionIndex());
          initSymbolSearchBox(cat, symbolCombo);
        }
      }
    });

    // high
    Label highPriceLabel = new Label(parent, SWT.NONE);
    highPriceLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "quote.high.fund.label"));
    highPriceLabel.setLayoutData(new GridData(SWT.BEGINNING,
        SWT.CENTER, false, false, 1, 1));
    Composite highPriceCompo = new Composite(parent, SWT.NONE);
    highPriceCompo.setLayout(new RowLayout());
    highPriceText = new Text(highPriceCompo, SWT.BORDER);
    // 80 pixels wide, with the default height (-1 is SWT.DEFAULT).
    highPriceText.setLayoutData(new RowData(80, -1));
    highPriceText.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "quote.high.fund.tooltip"));
    // View mode locks only the prices. Edit mode keeps them editable because they are the only
    // fields updateData changes.
    if (mode == MODE_VIEW)
      highPriceText.setEditable(false);

    // Fill the highPriceText
    if (currentQuote != null && currentQuote.getHigh() != null)
      highPriceText.setText(currentQuote.getHigh().toString());
    
    // close
    Label closePriceLabel = new Label(parent, SWT.NONE);
    closePriceLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "quote.close.fund.label"));
    closePriceLabel.setLayoutData(new GridData(SWT.BEGINNING,
        SWT.CENTER, false, false, 1, 1));
    Composite closePriceCompo = new Composite(parent, SWT.NONE);
    closePriceCompo.setLayout(new RowLayout());
    closePriceText = new Text(closePriceCompo, SWT.BORDER);
    closePriceText.setLayoutData(new RowData(80, -1));
    closePriceText.setToolTipText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "quote.close.fund.tooltip"));
    if (mode == MODE_VIEW)
      closePriceText.setEditable(false);

    // Fill the closePriceText
    if (currentQuote != null && currentQuote.getCloze() != null)
      closePriceText.setText(currentQuote.getCloze().toString());

    // lastupdate
    Label lastupdateLabel = new Label(parent, SWT.NONE);
    lastupdateLabel.setText(ResourceBundleUtil.getResourceString(resourceBundle, 
        "quote.lastupdate.fund.label"));
    lastupdateLabel.setLayoutData(new GridData(SWT.BEGINNING,
        SWT.CENTER, false, false, 1, 1));
    // Read-only and without layout data, so it takes the grid defaults.
    Text lastupdateText = new Text(parent, SWT.READ_ONLY);
    if (currentQuote != null && currentQuote.getLastupdate() != null)
      lastupdateText.setText(currentQuote.getLastupdate().toString());

    PluginLogManager.getLogger(QuoteDataEntryDialog.class).info("... mode = " + mode);
    // Locks the two search boxes again, as was done when they were created.
    if (mode != MODE_ADD){
      managerCombo.setEditable(false);
      managerCombo.setEnabled(false);
      symbolCombo.setEditable(false);
      symbolCombo.setEnabled(false);
      PluginLogManager.getLogger(QuoteDataEntryDialog.class).info(
          "... disable some controls");
    }
    
  }
 
  /**
   * Initialize symbol search box
   * @param symbolCombo the search box
   */
  private void initSymbolSearchBox(GvCategory cat, SearchBox symbolCombo)
  {
    // A null category leaves the box and symbolList unchanged.
    if (cat == null)
      return;
    
    //  Find related category
    Set set = cat.getGvSymbolCategories();
    // A category with no symbol set also leaves the box and symbolList as they were.
    if (set != null)
    {
      Iterator iterator = set.iterator();
      ArrayList symbols = new ArrayList();
      while (iterator.hasNext())
      {
        GvSymbolCategory symbolCat = (GvSymbolCategory) iterator.next();
        // Symbol order follows the set's iterator, and the box items take the same order.
        symbols.add(symbolCat.getGvSymbol());
      }
      
      // symbolList and symbols are the same list object, so the placeholder added below also ends
      // up in symbolList.
      symbolList = symbols ;
      
      //  Keep the item list non-empty
      if (symbols.size() <= 0)
        symbols.add("  ");
      symbolCombo.setItems(UIUtil.copyListToArray(symbolList));
    }
  }
   
  /**
   * To check if date and symbol fields are not empty, the date has a valid
   * format and the prices are valid numbers
   * @return true if the input is valid
   *          false otherwise
   */
  private boolean isValid()
  {
    // The checks run in the order date, symbol, high, close. The first failure opens an error,
    // moves focus to that field and returns false, so only one message appears for each OK press.
    if (dateCombo.getText() != null && dateCombo.getText().length() > 0)
    {
      // UIUtil decides which date text is accepted.
      if(UIUtil.isValidDateFormat(dateCombo.getText()) == false)
      {
        String [] args = new String [] { dateCombo.getText().toString() };
        DialogUtil.openError("GVCommonUIExt", 
            ResourceBundleUtil.getResourceString(
                resourceBundle, 
                "error.InvalidDate",
                args), 
            ResourceBundleUtil.getResourceString(
                resourceBundle, 
                "reason.InvalidDateFormat"));
        dateCombo.setFocus();
        return false;
      }
    }
    else
    {
      // An empty date counts as a missing value.
      DialogUtil.openError("GVCommonUIExt", 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "error.InvalidValue"), 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "reason.NullValue"));
      dateCombo.setFocus();
      return false;
    }
    
    // Only non-empty text is required here; insertData creates a symbol for text that has no
    // selected item. The manager box is not checked.
    if (symbolSearchBox.getText() != null && symbolSearchBox.getText().length() > 0)
    {
      // do nothing
    }
    else
    {
      DialogUtil.openError("GVCommonUIExt", 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "error.InvalidValue"), 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "reason.NullValue"));
      symbolSearchBox.setFocus();
      return false;
    }

    
    // Both prices go through UIUtil.isValidDouble. Later, insertData and updateData skip a price
    // whose text is empty.
    if (UIUtil.isValidDouble(highPriceText.getText()) == false)
    {
      String [] args = new String [] { highPriceText.getText().toString() };
      DialogUtil.openError("GVCommonUIExt", 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "error.InvalidDouble",
              args), 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "reason.InvalidDoubleFormat"));
      highPriceText.setFocus();
      return false;
    }
    
    if (UIUtil.isValidDouble(closePriceText.getText()) == false)
    {
      String [] args = new String [] { closePriceText.getText().toString() };
      DialogUtil.openError("GVCommonUIExt", 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "error.InvalidDouble",
              args), 
          ResourceBundleUtil.getResourceString(
              resourceBundle, 
              "reason.InvalidDoubleFormat"));
      closePriceText.setFocus();
      return false;
    }
    
    return true;
  }
  
  
  
  /**
   * Update the current quote
   */
  private void updateData() throws Exception
  {
    // Only the prices and the last-update time change; the quote id is left as it is.
    QuoteDAO dao = new QuoteDAO();
    
    // With a null quote nothing is saved, and okPressed still closes the dialog.
    if (currentQuote != null)
    {
      if (highPriceText.getText() != null && highPriceText.getText().length() > 0)
        currentQuote.setHigh(new Double(highPriceText.getText()));

      if (closePriceText.getText() != null && closePriceText.getText().length() > 0)
        currentQuote.setCloze(new Double(closePriceText.getText()));
      
      currentQuote.setLastupdate(new Date());
      // Saved through the DAO, then committed with ORMUtil's current transaction.
      dao.makePersistent(currentQuote);
      ORMUtil.commitTransaction();
    }
  }
  
  
  /*
   * Prepare the new quote, creating the manager and symbol if they are new
   */
  private void insertData() throws Exception
  {
    // cat stays null when the manager box is empty, and a new symbol is then linked to a null
    // category.
    GvCategory cat = null;
    
    //  create new manager
    if (managerSearchBox.getText() != null && 
        managerSearchBox.getText().length() > 0 && 
        managerSearchBox.getSelectionIndex() < 0)
    {
      // Text with no selected item counts as a new manager, saved as a child of managerCat with
      // the text as its description.
      cat = new GvCategory();
      cat.setDescription(managerSearchBox.getText());
      cat.setParent(managerCat);
      
      //  Save category
      CategoryDAO dao = new CategoryDAO();
      dao.makePersistent(cat);
    }
    
    //  Load category
    if (managerSearchBox.getSelectionIndex() >= 0)
    {
      // A selected item takes the category at the same index in managerList.
      cat = (GvCategory)managerList.get(managerSearchBox.getSelectionIndex());
    }
    
    GvSymbol symbol = null;
    
    //  create the symbol if it's a new one
    if (symbolSearchBox.getText() != null && 
        symbolSearchBox.getText().length() > 0 && 
        symbolSearchBox.getSelectionIndex() < 0)
    {
      // A new symbol gets its description from the text, a temporary code from TempIdGenerator and
      // the dialog's exchange. A GvSymbolCategory then links it to cat, which may be the manager
      // just created.
      symbol = new GvSymbol();
      symbol.setDescription(symbolSearchBox.getText());
      symbol.setSymbol(TempIdGenerator.generate().toString());
      symbol.setGvExchange(exchange);
      
      //  Save symbol
      SymbolDAO dao = new SymbolDAO();
      dao.makePersistent(symbol);
      
      GvSymbolCategory symbolCat = new GvSymbolCategory();
      symbolCat.setGvSymbol(symbol);
      symbolCat.setGvCategory(cat);
      
      SymbolCategoryDAO dao2 = new SymbolCategoryDAO();
      dao2.makePersistent(symbolCat);
    }
    
    //  Load symbol
    if (symbolSearchBox.getSelectionIndex() >= 0)
    {
      // A selected symbol is found by matching its description against symbolList, not by index,
      // and the first match wins. If nothing matches, symbol stays null.
      String name = symbolSearchBox.getText();
      if (name != null)
      {
        
        for (int i = 0 ; i < symbolList.size(); i++)
        {
          GvSymbol s = (GvSymbol) symbolList.get(i);
          if (s.getDescription() != null && 
              s.getDescription().equals(name))
          {
              symbol = s;
              break;
          }
        }
      }
    }

    //  Create id
    GvQuoteId id = new GvQuoteId();
    id.setGvSymbol(symbol);
    id.setDate(dateCombo.getDate());
    
    GvQuote quote = null;
    
    // In add mode currentQuote is normally null, so a new quote is made; a quote passed in has its
    // id and fields overwritten.
    if (currentQuote == null)
      currentQuote = new GvQuote();
      
    quote = currentQuote;
    quote.setId(id);
    quote.setLastupdate(new Date());
    
    if (highPriceText.getText() != null && highPriceText.getText().length() > 0)
      quote.setHigh(new Double(highPriceText.getText()));

    if (closePriceText.getText() != null && closePriceText.getText().length() > 0)
      quote.setCloze(new Double(closePriceText.getText()));
    
    // Logs the quote, symbol and category through the ORM printer.
    PluginLogManager.getLogger(QuoteDataEntryDialog.class).info(
        "Save/update " + ORMUtil.getPrinter().toString(quote, EntityMode.POJO) + 
        "/" +
        ORMUtil.getPrinter().toString(symbol, EntityMode.POJO) +
        "/" +
        ORMUtil.getPrinter().toString(cat, EntityMode.POJO)
        );
    
    // Check for a duplicated quote

    QuoteDAO dao = new QuoteDAO();
    // A quote that already exists with the same symbol id and date stops the add with the
    // reason.duplicatedQuote message, and okPressed catches it.
    GvQuote q = dao.findQuote(id.getGvSymbol().getId(), id.getDate());

    if (q != null)
    {
      String [] args = new String [] { ""};
      
      // currentQuote was set above, so the message always names the new quote.
      if (currentQuote != null)
        args[0] = currentQuote.toString();

      Exception ex = new Exception(ResourceBundleUtil.getResourceString(resourceBundle, 
          "reason.duplicatedQuote",
          args));
      throw ex;
    }
  }
  
  /**
   * Save the data before exiting the dialog
   */
  protected void okPressed()
  {
    //  Check valid first
    if (isValid() == false)
    {
      // Invalid input keeps the dialog open, with focus on the field that failed.
      return;
    }

    try
    {
      // View mode, and any mode other than add or edit, saves nothing.
      if (mode == MODE_ADD)
        insertData();
      else if (mode == MODE_EDIT)
        updateData();
    }
    catch(Throwable e)
    {
      // Any error keeps the dialog open. The OK close below is reached only when the save path
      // returns normally.
      handleUpdateError(e);
      return;
    }
    //  Success
    super.okPressed();
  }
  

  /**
   * Common error handler for update
   * @param e the exception
   */
  private void handleUpdateError(Throwable e)
  {

      // q holds the quote text, which is added to the message of the general error.
      String q = ""; 
      String [] args = new String [] { "" };
      
      if (currentQuote != null)
      {
      q = currentQuote.toString();
      args[0] = q;
      PluginLogManager.getLogger(QuoteDataEntryDialog.class).info(q);
      }

      // Only in add mode, an InfrastructureException caused by StaleObjectStateException or
      // NonUniqueObjectException is shown as a duplicate quote, with the cause's message. Every
      // other error goes to the reportable-error handler below.
      if (mode == MODE_ADD && e instanceof InfrastructureException && e.getCause() != null)
      {
        // for duplicated date in DB.
        if (e.getCause() instanceof StaleObjectStateException || 
            e.getCause() instanceof NonUniqueObjectException)
        {
          // DialogUtil is given the active shell before it opens the error.
          DialogUtil.init(Display.getDefault().getActiveShell());
          DialogUtil.openError("GVCommonUIExt", 
              ResourceBundleUtil.getResourceString(
                  resourceBundle, 
                  "reason.duplicatedQuote", 
                  args),
                  e.getCause().getMessage());
          return;
        }
      }

      SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
              ResourceBundleUtil.getResourceString(resourceBundle, "error.save"),
              e.getMessage() + "\n" + q, e);
  }
}
