/*
 * Builds a fund quote search form above a DataManagementPage that shows the results. The
 * constructor lays out a fund name field, a group combo, one list per entry of the cats map, a
 * date range, and clear and search buttons. It then creates the QuoteManagerModel that the results
 * page is bound to. Pressing search checks the dates, pushes the chosen criteria into that model,
 * asks it for a Hibernate query and hands the query to the results page. The page keeps the props
 * array in step with the group combo items, both itself and through GroupListener callbacks from
 * the shared GroupStore.
 */
package com.dorvira.common.ui.fund;

import com.gface.date.DatePickerCombo;
import com.dorvira.common.license.ProductKey;
import com.dorvira.common.log.PluginLogManager;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.scheduler.GVSchedulerConstant;
import com.dorvira.common.support.util.SupportUtil;
import com.dorvira.common.ui.GVCommonUIConstant;
import com.dorvira.common.ui.binding.DataManagementPage;
import com.dorvira.common.ui.binding.jface.adapter.JFaceComponentFactory;
import com.dorvira.common.ui.binding.model.CategoryManager;
import com.dorvira.common.ui.binding.model.QuoteManager;
import com.dorvira.common.ui.binding.model.QuoteManagerModel;
import com.dorvira.common.ui.binding.swt.adapter.selection.SelectionUtils;
import com.dorvira.common.ui.group.GroupDialog;
import com.dorvira.common.ui.group.GroupListener;
import com.dorvira.common.ui.group.GroupMaintenanceDialog;
import com.dorvira.common.ui.group.GroupStore;
import com.dorvira.common.ui.group.GroupUtil;
import com.dorvira.common.ui.paging.HibernatePaginator;
import com.dorvira.common.ui.util.DialogUtil;
import com.dorvira.common.ui.util.UIUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.hibernate.Query;

/**
 * The generic fund Name Search Page to be used by any screen.
 */
public class FundQuoteManagementPage extends Composite implements
		GroupListener {

	// ResourceBudle
	private static ResourceBundle resourceBundle = ResourceBundle
			.getBundle("GVCommonUIExt");

	/**
	 * One formatter serves both date pickers and the dates shown in the invalid range message.
	 */
	private static final SimpleDateFormat formatter = GVCommonUIConstant.DEFAULT_DATE_FORMATTER;

    /**
     * Static, so a value set through setExchange on one page is seen by every instance of this
     * class.
     */
    private static GvExchange exchange = null; 
    /**
     * Static like exchange; set through setManagerCategory and shared by all instances.
     */
    private static GvCategory managerCat = null;

    /**
     * The start and end pickers bound the search period; either may be left empty, and then its
     * criterion is null.
     */
    private DatePickerCombo startDateCombo = null;
    private DatePickerCombo endDateCombo = null;
	/**
	 * Item i of this combo matches props[i]; the search uses the selection index to pick the
	 * group's symbols from props.
	 */
	private Combo groupsCombo = null;
	private Text nameText = null;
    /**
     * Holds the SWT list of the most recently created category viewer; each list is also kept in
     * catSWTList.
     */
    private org.eclipse.swt.widgets.List list = null;
	
	/**
	 * Created at the end of addChildControls, so the listeners and setters reach it only after
	 * construction has finished.
	 */
	private QuoteManagerModel quoteManagerModel = null;
	
	/**
	 * The results table, which receives the query built by the search button.
	 */
	private DataManagementPage page = null;
	
	/**
	 * These four lists run in parallel: entry i of each belongs to the i-th entry of cats in
	 * iteration order. The entries hold the sorted categories, the SWT list, the CategoryManager
	 * and the ListViewer.
	 */
	private ArrayList catArrayList = new ArrayList();
	private ArrayList catSWTList = new ArrayList();
	private ArrayList catModelList = new ArrayList();
	private ArrayList catViewerList = new ArrayList();
	private String licenseFile = null;
    private ProductKey key = null;
	
	/**
	 * Maps a lookup name, shown in the list tooltip, to a Set of categories. The search casts the
	 * elements to GvCategory, and refresh and the group maintenance button read it again.
	 */
	private HashMap cats = null;
	
	/**
	 * Group definitions filled by GroupDialog.initGroupCombo and changed by the GroupListener
	 * methods. Its order must match the items of groupsCombo.
	 */
	private Properties[] props = null;

	
	/**
	 * The generic page that can be used for any screen
	 * @param parent
	 * @param style
	 * @param cats 
	 * @throws Exception
	 */
	public FundQuoteManagementPage(Composite parent, int style, HashMap cats,  String licenseFile, ProductKey key)
			throws Exception {
		// The page is a two column, equal width grid with a 10 pixel margin that fills the parent
		// in both directions; child controls are added only after this layout is set.
		super(parent, style);
		this.cats = cats;
		this.licenseFile = licenseFile;
	    this.key = key;
        
		// set the main composite container
		GridLayout layout = new GridLayout(2, true);
		layout.marginWidth = 10;
		layout.marginHeight = 10;
		super.setLayout(layout);
		super.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
				true, true));

		// add child controls
		addChildControls(this);
	}

	/**
	 * Set the exchange in case more exchanges are added to the page
	 * @param ex
	 */
	public void setExchange(GvExchange ex){
		// set the local copy
		FundQuoteManagementPage.exchange = ex;
	    // The model does not exist until addChildControls has finished, so the value is forwarded
	    // only once it is there.
	    if (this.quoteManagerModel != null) {
	        this.quoteManagerModel.setExchange(ex);
	    }
	}

	/**
	 * Only replaces the map; no list is rebuilt until refresh, which writes into the existing
	 * slots by index.
	 */
	public void setLists(HashMap lists){
		this.cats = lists;
	}
	
	/**
	 * Stored statically and forwarded to the model when it exists, in the same way as setExchange.
	 */
	public void setManagerCategory(GvCategory cat){
	    FundQuoteManagementPage.managerCat = cat;
	    if (this.quoteManagerModel != null) {
	        this.quoteManagerModel.setManagerCategory(cat);
	    }
	}
	

	/**
	 * Reloads every category list from cats. It reuses slot index for the i-th map entry, so cats
	 * must have no more entries than there were lists at construction, or the set calls fail.
	 */
	public void refresh(){
	    
	    // get the latest and greatest and reload the listviewers
        int index = 0;
        // refresh categories
        if (cats != null && cats.size() > 0){
        
            // Both iterators walk the same map, so they stay aligned; the key iterator is only
            // advanced and its value is never used.
            Iterator key = cats.keySet().iterator();
            Iterator entry = cats.entrySet().iterator();
            while (key.hasNext()){
               
                key.next();
                Map.Entry obj = (Map.Entry)entry.next();
               
                Set subCats = (Set)obj.getValue();
                // convert to list
                java.util.List subList = 
                    UIUtil.copySetToList(subCats,true);
                // Replaces the sorted categories the search uses to turn a selection index back
                // into a category.
                this.catArrayList.set(index, subList);
                List list = (List)this.catSWTList.get(index);
                if (list != null){
                // clear the managed objects
                CategoryManager catModel = (CategoryManager)this.catModelList.get(index);
                // The size is read once and element 0 is removed that many times, which empties
                // the managed objects whatever their order.
                int size = catModel.getManagedObjects().getSize();
                for (int i=0; i<size; i++){
                    catModel.removeItem(catModel.getManagedObjects().getElementAt(0));
                }
                ListViewer viewer = (ListViewer)this.catViewerList.get(index);
                // update the model with the latest list!
                catModel.setList(subList);
                // Resetting the viewer input rebuilds the SWT items, which drops the "all" entry,
                // so it is put back at position 0 below.
                viewer.setInput(catModel.getSelectionInList());
                SelectionUtils.updateControlSelection(viewer.getControl(), catModel.getSelectionInList().getSelectionIndexHolder());
                // update the screen
                list.add(ResourceBundleUtil.getResourceString(FundQuoteManagementPage.resourceBundle,
                "FundQuoteManagementPage.allassetmanagers.text"),0);
                this.catSWTList.set(index, list);
                }
                // the original proportion
                int size = 3; // default
                // Unlike at construction, the height of three items is applied here whatever the
                // list size. With an item height of 15, for example, the list asks for 45 pixels
                // and takes the width SWT computes for that height.
                int height = list.getItemHeight() * size;
                Point p = list.computeSize(SWT.DEFAULT, height);
                list.setLayoutData(new RowData(p.x, p.y));
                layout();
                index++;
            }
            }
	}
	
	
	/**
	 * Add the components for this page
	 * @param parent
	 * @throws Exception
	 */
	private void addChildControls(Composite parent) throws Exception{
	    // add the group box
		Group group = new Group(parent, SWT.NONE);
		// The group holds every criterion control in a two column grid spanning both page columns,
		// filling horizontally but not growing vertically.
		group.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"FundQuoteManagementPage.group.label"));
		GridLayout layout = new GridLayout(2, false);
		group.setLayout(layout);
		group.setLayoutData(new GridData(GridData.FILL, GridData.FILL, true,
				false, 2, 1));
		
		// fund name
		Composite nameCompo = new Composite(group, SWT.NONE);
		GridLayout nameLayout = new GridLayout(2, false);
		nameCompo.setLayout(nameLayout);
		// Spans two rows of the criteria grid so the name and group rows sit beside the category
		// lists.
		nameCompo.setLayoutData(new GridData(GridData.FILL, GridData.CENTER,
				true, true,1, 2));
		
		Label nameLabel = new Label(nameCompo, SWT.NONE);
		nameLabel.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"fundName.label"));
		GridData nameData = new GridData(SWT.LEFT,GridData.CENTER, false,false,1, 1);
		nameData.horizontalIndent = 5;
		nameLabel.setLayoutData(nameData);

		// name text			
		nameText = new Text(nameCompo, SWT.BORDER);
		nameText.setToolTipText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"fundName.tooltip"));
		GridData nameTextData = new GridData(SWT.LEFT,GridData.CENTER, true,false,1,1);
		// Stops the name field from collapsing below 150 pixels when the page is narrow.
		nameTextData.minimumWidth = 150;
		nameText.setLayoutData(nameTextData);
		// Group maintenance
		Composite groupCompo = new Composite(nameCompo, SWT.NONE);
		RowLayout groupLayout = new RowLayout();
		groupCompo.setLayout(groupLayout);
		groupCompo.setLayoutData(new GridData(SWT.LEFT, GridData.CENTER,
				true, false,2, 1));
		
		Label groupLabel = new Label(groupCompo, SWT.NONE);
		groupLabel.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"fundGroup.label"));
		groupsCombo = new Combo(groupCompo,SWT.NONE);
		// initGroupCombo fills the combo and returns the matching group Properties, which sets the
		// index pairing between the combo and props.
		props = GroupDialog.initGroupCombo(groupsCombo);
		// add group maintenance listener
		GroupStore.getInstance().addGroupListener(this);
		groupsCombo.addDisposeListener(new DisposeListener(){
			public void widgetDisposed(DisposeEvent e){
				GroupStore.getInstance().removeGroupListener(FundQuoteManagementPage.this);
			}
		});
		// groupsCombo
		groupsCombo.setToolTipText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"fundGroup.tooltip"));
		

		
		
		// group maintenance button
		Button groupMaintButton = new Button(groupCompo,SWT.NONE);
		groupMaintButton.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"groupMaintenanceButton.text"));
		groupMaintButton.setToolTipText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"groupMaintenanceButton.tooltip"));
		// Opens group maintenance on the asset manager categories, found as the cats entry whose
		// key ends with the asset manager suffix.
		groupMaintButton.addSelectionListener( new SelectionAdapter(){
			public void widgetSelected(SelectionEvent e){
				// get the managers
			    
			    Set managers = null;
		        if (FundQuoteManagementPage.this.cats != null && FundQuoteManagementPage.this.cats.size() > 0){
		            Iterator key = FundQuoteManagementPage.this.cats.keySet().iterator();
		            Iterator entry = FundQuoteManagementPage.this.cats.entrySet().iterator();
		            while (key.hasNext()){
		                String k = key.next().toString();
		                Map.Entry obj = (Map.Entry)entry.next();
		               
		                // No break follows, so if several keys end with the suffix, the last one
		                // met in iteration order wins.
		                if (k.endsWith(GVSchedulerConstant.CATEGORY_ASSET_MANAGER_SUFFIX)){
		                    managers = (Set)obj.getValue();
		                   
		                }
		            }
		        }
			    
              if (managers != null){
                  GroupMaintenanceDialog dialog = 
                      new GroupMaintenanceDialog(Display.getCurrent().getActiveShell(),managers,null);
                      dialog.open();
              }
              else {
                  // Runs on the current display; since a selection event already runs on the UI
                  // thread, the error report is shown before the handler returns.
                  Display.getCurrent().syncExec(new Runnable(){
        				public void run(){
            					Exception e =
            					    new Exception(ResourceBundleUtil.getResourceString(resourceBundle,
                                    "FundQuoteManagementPage.error.missingAssetManagers"));
                           
            					SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
            					        ResourceBundleUtil.getResourceString(resourceBundle,
                                        "error.unknown"),
                                        e.getMessage(),
                                        e);
        				}
                  });
              }
			}
		});		
		// The category lists are built only when cats has entries; with no categories the form has
		// only name, group and date criteria.
		if (this.cats != null && this.cats.size() > 0){
		
		    // create asset manager label and list composite
		    Composite catCompo = new Composite(group,SWT.NONE);
		    RowLayout catLayout = new RowLayout();
	        catCompo.setLayout(catLayout);
	        catCompo.setLayoutData(new GridData(GridData.CENTER, GridData.CENTER,
				false,false,1, 2));
	        

	        // create a list box for each lookup
			Iterator key = this.cats.keySet().iterator();
			Iterator entry = this.cats.entrySet().iterator();
			
	        while (key.hasNext()){
	            // The tooltip is the map key followed by a fixed hint on its own line; the key is
	            // cast to String, so keys must be strings.
	            String tooltip = new StringBuffer(String.valueOf((String) key.next())).append("\n")
	            .append(ResourceBundleUtil.getResourceString(
	    				FundQuoteManagementPage.resourceBundle,
	    				"list.tooltip")).toString();	
	            Map.Entry obj = (Map.Entry)entry.next();
	            Set subCats = (Set)obj.getValue();
	            java.util.List subList = 
	                UIUtil.copySetToList(subCats,true);
	            // Each subList is appended here and to the other three lists in the same step,
	            // which keeps their indexes aligned.
	            this.catArrayList.add(subList);
	            CategoryManager cat = new CategoryManager(subList);
	            ListViewer list = 
	                JFaceComponentFactory.createListViewer(catCompo,cat.getSelectionInList());
	            this.list = list.getList();
	            // add the "all" entry at the top of the list
	            this.list.add(ResourceBundleUtil.getResourceString(
		            FundQuoteManagementPage.resourceBundle,
		            "FundQuoteManagementPage.allassetmanagers.text"),0);
	            // The "all" entry was inserted at position 0, so every category sits one position
	            // below its index in subList.
	            this.list.setToolTipText(tooltip);
	            this.catSWTList.add(this.list);
	            this.catModelList.add(cat);
	            this.catViewerList.add(list);
	            int size = 3; // default
	            // The list is capped at three rows only when it has more than six categories;
	            // shorter lists keep their natural height.
	            if (subList.size() > size * 2){
	            int height = this.list.getItemHeight() * size;
	            Point p = this.list.computeSize(SWT.DEFAULT, height);
	            this.list.setLayoutData(new RowData(p.x, p.y));
	            }
	        }
		}
		// Create the date period composite
		Composite periodCompo = new Composite(group,SWT.NONE);
	    
	    RowLayout periodLayout = new RowLayout();
		periodLayout.spacing = 5;
		periodCompo.setLayout(periodLayout);
		GridData periodData = new GridData(SWT.LEFT,GridData.CENTER,true,false,2,1);
		periodData.horizontalIndent = 5;
		periodCompo.setLayoutData(periodData);
		// date picker
	    Label periodLabel = new Label(periodCompo,SWT.NONE);
	    periodLabel.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"datePeriod.label"));
		// add the DatePickerCombo component to our parent container
	    int dpStyle = 229;
		// Both pickers use the same style value and a 100 pixel width hint.
		startDateCombo = new DatePickerCombo(periodCompo, SWT.NONE, dpStyle);
		startDateCombo.setLayoutData(new RowData(100, 0));
		// Set the Format
		startDateCombo.setDateFormat(formatter);
		// Set Tooltip
		startDateCombo.setToolTipText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"datePeriod.tooltip"));

		// to label
		Label toLabel = new Label(periodCompo,SWT.NONE);
	    toLabel.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"datePeriod.to.label"));
		// Add the end combo
		endDateCombo = new DatePickerCombo(periodCompo, SWT.NONE, dpStyle);
		endDateCombo.setLayoutData(new RowData(100, 0));
		// Set the Format
		endDateCombo.setDateFormat(formatter);
		// Set Tooltip
		endDateCombo.setToolTipText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"datePeriod.tooltip"));
		
		
		// empty mouse move listener on the parent
        parent.addMouseMoveListener(new MouseMoveListener(){
           public void mouseMove(MouseEvent e){
           }
            
        });

		// put a horizontal index for the check box
		Button checkBox = new Button(group,SWT.PUSH);
		// A push button that resets every criterion on the form and in the model.
		checkBox.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"clearCheckBox.text"));
		GridData checkData = new GridData(SWT.LEFT,GridData.CENTER, true,false,1,1);
	    checkData.horizontalIndent = 5;
		checkBox.setLayoutData(checkData);
		checkBox.addSelectionListener(new SelectionListener(){
			public void widgetSelected(SelectionEvent e){
				// Clearing nameText makes the next search skip the fund name criterion, which is
				// set only for a non-empty text.
				nameText.setText("");
				startDateCombo.setDate(null);
				endDateCombo.setDate(null);
				// deselect lists
				groupsCombo.select(-1);
				// The combo is editable, and the search tests its text first, so the typed text
				// must be emptied as well as the selection.
				groupsCombo.setText("");
				for (Iterator it = catSWTList.iterator(); it.hasNext();) {
				    ((List) it.next()).deselectAll();
				}
		        // The model's criteria are cleared too, so the next search starts from nothing.
		        quoteManagerModel.clearCriteria();						
			}
			public void widgetDefaultSelected(SelectionEvent e){
				
			}
		});
		
		// add button
		Button actionButton = new Button(group, SWT.NONE);
		actionButton.setText(ResourceBundleUtil.getResourceString(
				FundQuoteManagementPage.resourceBundle,
				"searchButton.text"));
		actionButton.setLayoutData(new GridData(SWT.RIGHT, GridData.CENTER,
				true, false, 1, 1));
		actionButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e){
				// The warning appears only when no name, group text, start date or list selection
				// is given. The end date alone does not count, and choosing only "all" in a list
				// does.
				if ( // warn if fund name, date or group criteria is not specified
					(nameText.getText() == null || nameText.getText().length() <= 0) &&
					(groupsCombo.getText() == null || groupsCombo.getText().length() <= 0) &&
					startDateCombo.getDate() == null &&
					!hasListSelection()){
					boolean stop =	
						MessageDialog.openQuestion(Display.getCurrent().getActiveShell(),
								ResourceBundleUtil.getResourceString(
										FundQuoteManagementPage.resourceBundle,
										"confirmation.title"),
								ResourceBundleUtil.getResourceString(
										FundQuoteManagementPage.resourceBundle,
										"confirmation.blanketSearch"));
					// openQuestion returns true for the affirmative answer, and that answer stops
					// the search; any other answer goes on with the blank search.
					if (stop) return;
				}

				// ensure valid criteria
				if (!isValid()){
				    return;	
				}
				
				
			    // Starts at -1 so the increment at the top of the loop makes count the index of
			    // the list being read.
			    int count = -1;
			    Iterator i = FundQuoteManagementPage.this.catSWTList.iterator();
			    while (i.hasNext()){
			        count++;
			        ArrayList c = (ArrayList)FundQuoteManagementPage.this.catArrayList.get(count);
			        List list = (List)i.next();
			        int[] ints = list.getSelectionIndices();
			        if (ints != null) {
			            for (int j = 0; j < ints.length; j++) {
                    
			                // skip the "all" entry at index 0
			                if (ints[j] != 0) {
			                    // Selection index 0 is the "all" entry, so index n maps to
			                    // category n - 1. For example, selecting row 3 uses c.get(2);
			                    // selecting only "all" adds no category criterion for that list.
			                    GvCategory cat = (GvCategory) c.get(ints[j] - 1);
			                    PluginLogManager.getLogger(FundQuoteManagementPage.class).debug(
			                    "..index = " + ints[j] + " id = " + cat.getId());
			                    // ..set each individual category criterium
			                    FundQuoteManagementPage.this.quoteManagerModel.setCategoryCriterion(cat.getId());				                    
			                }
			            }
			        }
			        
			    }
                
			    // the criteria 
			    if (FundQuoteManagementPage.this.nameText.getText() != null &&
						FundQuoteManagementPage.this.nameText.getText().length() > 0){
			        // The name criterion is set only for non-empty text.
			        FundQuoteManagementPage.this.quoteManagerModel.setFundNameCriterion(FundQuoteManagementPage.this.nameText.getText());
			    }
				
			    // Both date criteria are always set, even when a picker is empty and returns null.
			    quoteManagerModel.setStartDateCriterion(startDateCombo.getDate());
		        quoteManagerModel.setEndDateCriterion(endDateCombo.getDate());
				Query q = null;
				try {
					// take the symbols from the selected group
					if (groupsCombo.getText() != null && groupsCombo.getText().length() > 0){
					// Text typed into the combo that is not one of its items gives index -1, so no
					// symbol criterion is added for it.
					if (groupsCombo.getSelectionIndex() > -1){
					    com.dorvira.common.ui.group.Group g =
					        GroupUtil.convert(props[groupsCombo.getSelectionIndex()]);
					    FundQuoteManagementPage.this.quoteManagerModel.setFundSymbolCriterion(g.getSymbols());
					}
					}
					// The model builds a query from the criteria, the results page takes it and
					// reloads, and an empty selection afterwards shows the no-record notice.
					q = FundQuoteManagementPage.this.quoteManagerModel.search();
					FundQuoteManagementPage.this.page.setQuery(q);
					FundQuoteManagementPage.this.page.refresh();
					if (FundQuoteManagementPage.this.quoteManagerModel.getSelectionInList() != null &&
				    FundQuoteManagementPage.this.quoteManagerModel.getSelectionInList().isEmpty())
				    {
				    	DialogUtil.openInformation(
						ResourceBundleUtil.getResourceString(resourceBundle,
								"info.NoRecord"));
				    }
				}
				catch (Throwable th){
					// Any failure in building or running the search, including a bad group
					// conversion, is reported here rather than thrown to SWT.
					SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
					    ResourceBundleUtil.getResourceString(resourceBundle,
                        "error.search"),
                        th.getMessage(),
                        th);		                
				}
			}
		});	
		
		HibernatePaginator paginator = new HibernatePaginator(null, 0, 1);
		// The model is created last, after all listeners that use it have been attached; they run
		// only on user events, after construction.
		quoteManagerModel = new QuoteManagerModel(new QuoteManager(paginator));
		
		// add the DataManagementPage
		page = new DataManagementPage(parent, SWT.NONE, quoteManagerModel,licenseFile,this.key);
	    page.setLayoutData(
                new GridData(GridData.FILL, GridData.FILL,true, true, 2, 4));
	    // compute a wider shell width (not applied)
	    Shell shell = parent.getShell();
	    Rectangle rec = shell.getBounds();
	    rec.width = (int)(1.1 * rec.width);
	}

	/**
	 * True when any category list has at least one selected row, including the "all" row.
	 */
	private boolean hasListSelection() {
		for (Iterator it = catSWTList.iterator(); it.hasNext();) {
			if (((List) it.next()).getSelectionCount() > 0) return true;
		}
		return false;
	}

	/**
	 * A range is accepted when either end is missing, when the ends are equal, or when from is
	 * earlier. For example, a start on the 5th and an end on the 3rd returns false; any throwable
	 * also leaves the result false.
	 */
	private boolean isValidDateRange(Date from, Date to) {
		boolean result = false;
		try {
			if (from == null || to == null || from.equals(to)
					|| from.before(to)) {
				result = true;
			}
		} catch (Throwable th) {
		}
		return result;
	}
	
	
	/**
	 * The start text is checked first, then the end text, then the range. Each failure shows an
	 * error, puts focus on the offending picker and stops the search.
	 */
	private boolean isValid(){
		// is validate the dates
		// start date
		String stext = startDateCombo.getText();
		if (!UIUtil.isValidDateFormat(stext)){
    		String args[] = new String[1];
           	args[0] = stext;
            DialogUtil.openError("GVCommonUIExt",
            		ResourceBundleUtil.getResourceString(resourceBundle,
                           "error.InvalidDate", args),
            		ResourceBundleUtil.getResourceString(resourceBundle,
                          "reason.InvalidDateFormat"));
    		startDateCombo.setFocus();
    		return false;
		}
		stext = endDateCombo.getText();
		if (!UIUtil.isValidDateFormat(stext)){
    		String args[] = new String[1];
           	args[0] = stext;
            DialogUtil.openError("GVCommonUIExt",
            		ResourceBundleUtil.getResourceString(resourceBundle,
                           "error.InvalidDate", args),
            		ResourceBundleUtil.getResourceString(resourceBundle,
                          "reason.InvalidDateFormat"));
    		endDateCombo.setFocus();
    		return false;
		}
		// validate date range
		if (!isValidDateRange(startDateCombo.getDate(), endDateCombo.getDate())){
			String args[] = new String[2];
           	// Both dates are non-null at this point, because isValidDateRange accepts any range
           	// with a missing end.
           	args[0] = formatter.format(startDateCombo.getDate());
           	args[1] = formatter.format(endDateCombo.getDate());
            DialogUtil.openError("GVCommonUIExt",
            		ResourceBundleUtil.getResourceString(resourceBundle,
                           "error.InvalidDateRange", args),
            		ResourceBundleUtil.getResourceString(resourceBundle,
                          "reason.InvalidDateRange"));
    		startDateCombo.setFocus();
    		return false;
		}
		// return defaut
		return true;
	}

	// Implement GroupListener to automatically update all 
	// Group screens that are currently opened
	// methods from GroupListener interface
	public void addGroup(com.dorvira.common.ui.group.Group g) {
		    // Groups without a name are ignored, so no empty item is added to the combo.
		    if (g == null || g.getName() == null || g.getName().length() <=0) return;
		    try {
				Properties prop = GroupUtil.convert(g);
				//add the group obj to the combo
		        if (props == null){
					props = new Properties[1];
					props[0] = prop;
				}
				else {
					// props grows by one through a copy, and the new group goes last, matching the
					// combo item added at the end.
					Properties[] newProps = new Properties[props.length+1];
					System.arraycopy(props,0,newProps,0,props.length);
					newProps[props.length] = prop;
					props = null;
					props = newProps;
				}
		        groupsCombo.add(g.getName());
		    }
		    catch (Throwable e1){
		        SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
		            ResourceBundleUtil.getResourceString(resourceBundle,
            "FundQuoteManagementPage.error.groupMaintenance"),
		                e1.getMessage(),
		                e1);
		    }
	}

	/**
	 * g must match exactly one entry in props by id. The copy into the one-shorter array then
	 * leaves out that entry and records its index for the combo.
	 */
	public void deleteGroup(com.dorvira.common.ui.group.Group g) {
		try {
			if (g == null) return;
			// loop through the props list and remove the prop 
			// with the same id as the given group removed
			GroupUtil.convert(g);
			// If no entry matches, the copy runs past the shorter array and the error is reported
			// through the catch, so props and the combo are left unchanged.
			Properties[] newProps = new Properties[props.length-1];
			int counter = 0;
			int deleteIndex = 0;
			for (int i=0; i<props.length; i++){
				if (g.getId() != Long.parseLong(props[i].getProperty(GroupUtil.ID_PROP_NAME))){
					newProps[counter] = props[i];
					counter++;
				}
				else {
					// the index of the element to delete
					deleteIndex = i;
				}
			}
			props = null;
			props = newProps;
			// For example, ids 4, 7 and 9 with 7 deleted give props of 4 and 9 and a deleteIndex
			// of 1, so combo item 1 is removed.
			groupsCombo.remove(deleteIndex);
		}
		catch (Throwable e1){
			SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
			    ResourceBundleUtil.getResourceString(resourceBundle,
                    "FundQuoteManagementPage.error.groupMaintenance"),
			        e1.getMessage(),
                    e1);
		}
	}

	/**
	 * Only the first props entry with the same id is replaced; the name shown in groupsCombo is
	 * not changed here.
	 */
	public void updateGroup(com.dorvira.common.ui.group.Group g) {
		try {
			if (g == null) return;
			// loop through the props list and replace the prop 
			// with the same id as the given group updated
			Properties prop = GroupUtil.convert(g);
			for (int i=0; i<props.length; i++){
				if (g.getId() == Long.parseLong(props[i].getProperty(GroupUtil.ID_PROP_NAME))){
					props[i] = prop;
					break;
				}
			}
		}
		catch (Throwable e1){
			SupportUtil.handleReportableError(Display.getCurrent().getActiveShell(),
			    ResourceBundleUtil.getResourceString(resourceBundle,
                    "FundQuoteManagementPage.error.groupMaintenance"),
			        e1.getMessage(),
                    e1);
		}
	}
	
}
