/*
 * Adds quote search and quote editing to the shared manager model. Callers build up criteria
 * through the setters, which write into one map keyed by the DAO's criterion names, then call
 * search, which hands the map to a new QuoteDAO, returns its Hibernate Query, and resets the map
 * and the category counter. Repeated categories and symbols get keys with a numeric suffix such as
 * name.1 and name.2. The exchange and manager category are static, so setting them on one instance
 * changes them for every instance; the editor passes both to the quote data entry dialog.
 */
package com.dorvira.common.ui.binding.model;

import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.resource.ResourceBundleUtil;
import com.dorvira.common.ui.binding.jface.utils.table.AbstractColumn;
import com.dorvira.common.ui.binding.jface.utils.table.PropertyColumn;
import com.dorvira.common.ui.fund.QuoteDataEntryDialog;

import java.awt.event.ActionEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.hibernate.Query;

public class QuoteManagerModel extends ManagerModel implements ISearchManagerModel{

	private static ResourceBundle resourceBundle = ResourceBundle.getBundle("GVCommonUIExt");
	
	private Action searchAction;
	/**
	 * Maps criterion name to value; category and symbol keys carry a numeric suffix so several can
	 * coexist.
	 */
	private HashMap searchCriteria = new HashMap();
	/**
	 * Next suffix for category keys; starts at 1 and is reset by search but not by clearCriteria.
	 */
	private int catCounter = 1;
	
	private static GvExchange exchange = null;
	private static GvCategory managerCat = null;
	
	public QuoteManagerModel(IPaginableObjectManager objectManager) {
		super(objectManager);
		searchAction = new SearchAction();		
	}
	
	public void setExchange(GvExchange ex) {
		exchange = ex;		
	}
	public void setManagerCategory(GvCategory cat) {
		managerCat = cat;	
	}
	
	public void setCategoryCriterion(Integer id) {						
		// Three calls with ids 7, 9 and 11 store keys with suffixes .1, .2 and .3 after the
		// category criterion name.
		searchCriteria.put((QuoteDAO.CRITERION_NAME_CATEGORY +"."+ catCounter), id);			
		catCounter++;			
	}
	
	public void setStartDateCriterion(Date d){
		// A later call replaces the earlier start date, since the key has no suffix.
		searchCriteria.put(QuoteDAO.CRITERION_NAME_START_DATE, d);
	}
	public void setEndDateCriterion(Date d){
		searchCriteria.put(QuoteDAO.CRITERION_NAME_END_DATE, d);
	}
	public void setFundNameCriterion(String name){
		searchCriteria.put(QuoteDAO.CRITERION_NAME_FUND_NAME, name);
	}
	
	/**
	 * Numbering restarts at 1 on each call, so a second call overwrites the symbol keys of the
	 * first; a null set adds nothing.
	 */
	public void setFundSymbolCriterion(Set symbols) {
		if(symbols != null) {			
			Iterator it = symbols.iterator();
			int i = 1;
			while(it.hasNext()) {			
				searchCriteria.put((QuoteDAO.CRITERION_NAME_SYMBOL+"."+i),it.next().toString());
				i++;				
			}
		}
	}
	public void clearCriteria() {
		if(searchCriteria!= null)
			searchCriteria.clear();
	}
	
	public Query search() throws Exception {												
		// The counter is reset before the query is built, so it is back at 1 even if the DAO
		// throws.
		catCounter = 1;
		QuoteDAO dao = new QuoteDAO();
		Query q = dao.search(searchCriteria);
		// Cleared only after the query is built, so the next search starts from empty criteria.
		searchCriteria.clear();
		return q;
	}
	
	
	private class SearchAction extends AbstractAction {
		
		SearchAction() {
			super("Search…");			
		}
		
		public void actionPerformed(ActionEvent e) {	
			
		}
	}

	public Action getSearchAction() {
		return searchAction;
	}
	

	public AbstractColumn[] getTableColumns() {
		AbstractColumn[] cols = {	
				new AbstractColumn("",20,false,false,null) {
					public Object getRendererValue(Object o) {
						return "";
					}					
				},
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"quote.id.label"),
						"id",400,true
						),				
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"quote.high.fund.label"),
						"high",true
						),
				new PropertyColumn(
						ResourceBundleUtil.getResourceString(resourceBundle,"quote.close.fund.label"),
						"cloze",true
						)
				
		};
		return cols;
	}
	
	protected boolean openObjectEditor(Object obj) {
		boolean cancelled = true;
		if(obj instanceof GvQuote) {
			int mode = QuoteDataEntryDialog.MODE_EDIT;
			GvQuote quote = (GvQuote)obj;
			// A quote that is not yet initialized is treated as new and opens in add mode;
			// otherwise the dialog opens in edit mode.
			if(!quote.isInitialized()) {			
				mode = QuoteDataEntryDialog.MODE_ADD;
			}				
			Rectangle originalSize = null;
			if(Display.getCurrent()!=null && Display.getCurrent().getActiveShell()!=null)
				originalSize = Display.getCurrent().getActiveShell().getBounds();
			
			QuoteDataEntryDialog page = 
				new QuoteDataEntryDialog(Display.getCurrent().getActiveShell(),mode, exchange, managerCat, quote);
			page.open();				
				
			// Only an OK return counts as accepted; any other close keeps cancelled true, and
			// non-GvQuote objects are always reported as cancelled.
			if(page.getReturnCode() == Dialog.OK) {
				cancelled = false;						
			}			
			// restore the shell bounds the dialog may have changed
			if(originalSize!=null && Display.getCurrent().getActiveShell()!=null) {
				Display.getCurrent().getActiveShell().setBounds(originalSize);
			}
			
			
		}
		return cancelled;
	}
	
}//end of class
