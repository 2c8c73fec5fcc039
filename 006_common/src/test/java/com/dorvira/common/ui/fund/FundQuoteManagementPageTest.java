/*
 * Exercises the fund quote management page through SWT: setUp seeds the fund data, opens a shell
 * holding the page bound to the "befund" exchange and the managers category, and finds its table.
 * Each test fills widgets reached with Ui.field, presses buttons by their localized labels, and
 * handles dialogs with a Ui.Dialogs created before the action and stopped after it. Assertions
 * then read the table rows, the collected dialog texts, the model's paginator or the database.
 * tearDown unregisters the page from GroupStore before disposing the shell.
 */
package com.dorvira.common.ui.fund;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorvira.common.dao.QuoteDAO;
import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;
import com.dorvira.common.model.GvQuote;
import com.dorvira.common.orm.util.ORMUtil;
import com.dorvira.common.ui.Funds;
import com.dorvira.common.ui.Ui;
import com.dorvira.common.ui.binding.model.QuoteManagerModel;
import com.dorvira.common.ui.group.Group;
import com.dorvira.common.ui.group.GroupStore;
import com.gface.custom.SearchBox;
import com.gface.date.DatePickerCombo;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The quote screen of a market view: FundQuoteManagementPage with its
 * DataManagementPage, on the asset managers of the test funds.
 */
public class FundQuoteManagementPageTest {

	private Shell shell;
	private FundQuoteManagementPage page;
	private Table table;

	@Before
	public void setUp() throws Exception {
		// Seeds the funds before the page is built, so the searches below have quotes to list.
		Funds.create();
		shell = Ui.shell();
		GvCategory managers = Funds.managers();
		// Raw map from the managers category's description to its subcategories, handed to the
		// page as its category choices.
		HashMap cats = new HashMap();
		cats.put(managers.getDescription(), managers.getGvCategories());
		page = new FundQuoteManagementPage(shell, SWT.NONE, cats, null, null);
		// The exchange is loaded by its id through the current ORM session.
		page.setExchange((GvExchange) ORMUtil.getSession().get(GvExchange.class, "befund"));
		page.setManagerCategory(managers);
		Ui.open(shell);
		table = Ui.find(page, Table.class, null);
	}

	@After
	public void tearDown() {
		// Without this, a page left registered would still receive group events after its widgets
		// are gone.
		GroupStore.getInstance().removeGroupListener(page);
		shell.dispose();
	}

	private void search() {
		Ui.press(Ui.find(page, Button.class, Ui.text("searchButton.text")));
	}

	@Test
	public void fundNameSearchShowsTheQuotesOfBothFunds() throws Exception {
		// Dialogs is created before the search so any message the search raises is captured; an
		// empty list afterwards means none appeared.
		Ui.Dialogs dialogs = new Ui.Dialogs();
		((Text) Ui.field(page, "nameText")).setText("fund");
		search();
		dialogs.stop();

		assertEquals("[]", dialogs.texts.toString());
		TreeMap<String, Integer> quotesBySymbol = new TreeMap<String, Integer>();
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			// Counts rows per symbol: merge stores 1 on a symbol's first row and adds 1 on each
			// later one, so three F0001 rows give F0001=3; TreeMap keeps the keys sorted for a
			// stable string.
			quotesBySymbol.merge(((GvQuote) items[i].getData()).getId().getGvSymbol().getSymbol(), 1, Integer::sum);
		}
		assertEquals("{F0001=3, F0002=3}", quotesBySymbol.toString());
	}

	/** Update opens QuoteDataEntryDialog on the checked quote, showing its fund's manager. */
	@Test
	public void updateOpensTheDialogOnTheFundsManager() throws Exception {
		((Text) Ui.field(page, "nameText")).setText("beta");
		search();
		TableItem item = table.getItem(0);
		// Column 1 joins the fund name and the quote date.
		assertEquals("Beta Bond Fund / 03/05/07", item.getText(1));
		// Update acts on the checked row.
		item.setChecked(true);
		// One-element array because the lambda may only capture effectively final locals.
		String[] manager = new String[1];
		Ui.Dialogs dialogs = new Ui.Dialogs(dialogShell -> {
			try {
				// The shell's data holds the dialog object; on failure the exception text is
				// stored so the assertion shows it.
				manager[0] = ((SearchBox) Ui.field(dialogShell.getData(), "managerSearchBox")).getText();
			} catch (Exception e) {
				manager[0] = e.toString();
			}
			// Closing the shell lets the dialog return, so the button press completes.
			dialogShell.close();
		});
		Ui.press(Ui.find(page, Button.class, Ui.text("updateButton.text")));
		dialogs.stop();

		// The collected dialog texts serve as the failure message.
		assertEquals(dialogs.texts.toString(), "Alpha Invest", manager[0]);
	}

	/** A closed page leaves the group store: a group saved later reaches no disposed combo. */
	@Test
	public void closedPageHearsNoMoreGroups() throws Exception {
		// Disposed first, so the page's widgets are already gone when the group is stored.
		shell.dispose();
		Group group = new Group();
		group.setId(1178000000000L);
		// A fresh temporary directory gives the group a file path to be written to.
		group.setFilename(new File(Files.createTempDirectory("groups").toFile(), "g.grp").getPath());
		group.setName("Favourites");
		group.setSymbols(new HashSet());
		Ui.Dialogs dialogs = new Ui.Dialogs();
		GroupStore.getInstance().store(group, true);
		dialogs.stop();

		assertEquals("[]", dialogs.texts.toString());
	}

	@Test
	public void endDateBeforeStartDateIsRefused() throws Exception {
		Ui.Dialogs dialogs = new Ui.Dialogs();
		((DatePickerCombo) Ui.field(page, "startDateCombo")).setDate(Funds.date("2007-05-03"));
		((DatePickerCombo) Ui.field(page, "endDateCombo")).setDate(Funds.date("2007-05-01"));
		search();
		dialogs.stop();

		assertEquals(1, dialogs.texts.size());
		assertTrue(dialogs.texts.get(0), dialogs.texts.get(0).contains(Ui.text("reason.InvalidDateRange")));
		// A null query shows the search never ran after the refusal.
		assertNull(((QuoteManagerModel) Ui.field(page, "quoteManagerModel")).getPaginator().getQuery());
	}

	/** The Add button opens QuoteDataEntryDialog; its OK stores the quote. */
	@Test
	public void quoteAddedInTheDialogIsStored() throws Exception {
		Ui.Dialogs dialogs = new Ui.Dialogs(dialogShell -> {
			// Any other dialog is closed unanswered; only the quote dialog is filled in.
			if (!Ui.text("quote.dialog.title").equals(dialogShell.getText())) {
				dialogShell.close();
				return;
			}
			try {
				Object dialog = dialogShell.getData();
				((DatePickerCombo) Ui.field(dialog, "dateCombo")).setDate(Funds.date("2007-05-04"));
				SearchBox manager = Ui.field(dialog, "managerSearchBox");
				manager.setText("Alpha Invest");
				manager.notifyListeners(SWT.Selection, new Event()); // as picking it from the list
				((SearchBox) Ui.field(dialog, "symbolSearchBox")).setText("Beta Bond Fund");
				((Text) Ui.field(dialog, "highPriceText")).setText("25.5");
				((Text) Ui.field(dialog, "closePriceText")).setText("24.5");
			} catch (Exception e) {
				// Closes the dialog before rethrowing so the Add press does not stay blocked.
				dialogShell.close();
				throw new RuntimeException(e);
			}
			Ui.press(Ui.find(dialogShell, Button.class, IDialogConstants.OK_LABEL));
		});
		Ui.press(Ui.find(page, Button.class, Ui.text("addButton.text")));
		dialogs.stop();

		// Only the quote dialog itself is expected; a validation message would make a second.
		assertEquals(1, dialogs.texts.size());
		// Closing the session makes the DAO read from the database instead of objects cached in
		// the old session.
		ORMUtil.closeSession();
		HashMap criteria = new HashMap();
		// Searching from the new quote's date must find exactly that one quote.
		criteria.put(QuoteDAO.CRITERION_NAME_START_DATE, Funds.date("2007-05-04"));
		List quotes = new QuoteDAO().search(criteria).list();
		assertEquals(1, quotes.size());
		GvQuote quote = (GvQuote) quotes.get(0);
		// F0002 is the symbol of Beta Bond Fund, chosen in the dialog.
		assertEquals("F0002", quote.getId().getGvSymbol().getSymbol());
		assertEquals(new Double(25.5), quote.getHigh());
		assertEquals(new Double(24.5), quote.getCloze());
	}
}
