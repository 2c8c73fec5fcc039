/*
 * Holds shared constants for the scheduler extension: the resource bundle name and, for each fund
 * market, a default exchange plus its categories. Each market block follows one pattern: an
 * exchange built from a lowercase id and a label, a fund category whose second argument is null,
 * and one or more categories that take that fund category as their second argument.
 */
package com.dorvira.common.scheduler;

import com.dorvira.common.model.GvCategory;
import com.dorvira.common.model.GvExchange;

public class GVSchedulerConstant {
	/**
	 * Base name passed to ResourceBundle.getBundle by DefaultDownloadJob, so a bundle with this
	 * name must be on the classpath or that class fails to initialize.
	 */
	public static String ID = "GVSchedulerExt";
	public static GvExchange DEFAULT_SG_EXCHANGE = new GvExchange("sgfund", "SG Fund");
	public static GvCategory CATEGORY_SG_FUND = new GvCategory("SG Fund", null);
	/**
	 * Static fields initialize in textual order, so each fund category is declared above the
	 * categories that pass it as second argument; referencing it by name before its declaration
	 * would not compile.
	 */
	public static GvCategory CATEGORY_SG_ASSET_MANAGER = new GvCategory("SG Asset Manager", CATEGORY_SG_FUND);

	public static GvExchange DEFAULT_UK_EXCHANGE = new GvExchange("ukfund", "UK Fund");
	public static GvCategory CATEGORY_UK_FUND = new GvCategory("UK Fund", null);
	public static GvCategory CATEGORY_UK_ASSET_MANAGER = new GvCategory("UK Asset Manager", CATEGORY_UK_FUND);
	/**
	 * Only the UK market has more than one category under its fund category; this label and the
	 * life one keep a trailing space, so an exact match against them needs the space too.
	 */
	public static GvCategory CATEGORY_UK_UNIT_TRUST = new GvCategory("Unit trusts & OEICs ", CATEGORY_UK_FUND);
	public static GvCategory CATEGORY_UK_INVESTMENT_TRUST = new GvCategory("Investment trusts", CATEGORY_UK_FUND);
	public static GvCategory CATEGORY_UK_LIFE = new GvCategory("Life and pensions ", CATEGORY_UK_FUND);
	public static GvCategory CATEGORY_UK_OFFSHORE = new GvCategory("Offshore", CATEGORY_UK_FUND);

	/**
	 * The markets from here down follow the SG pattern, with one asset-manager category each.
	 */
	public static GvExchange DEFAULT_OZ_EXCHANGE = new GvExchange("ozfund", "OZ Fund");
	public static GvCategory CATEGORY_OZ_FUND = new GvCategory("OZ Fund", null);
	public static GvCategory CATEGORY_OZ_ASSET_MANAGER = new GvCategory("OZ Asset Manager", CATEGORY_OZ_FUND);

	public static GvExchange DEFAULT_NZ_EXCHANGE = new GvExchange("nzfund", "NZ Fund");
	public static GvCategory CATEGORY_NZ_FUND = new GvCategory("NZ Fund", null);
	public static GvCategory CATEGORY_NZ_ASSET_MANAGER = new GvCategory("NZ Asset Manager", CATEGORY_NZ_FUND);

	public static GvExchange DEFAULT_HK_EXCHANGE = new GvExchange("hkfund", "HK Fund");
	public static GvCategory CATEGORY_HK_FUND = new GvCategory("HK Fund", null);
	public static GvCategory CATEGORY_HK_ASSET_MANAGER = new GvCategory("HK Asset Manager", CATEGORY_HK_FUND);

	public static GvExchange DEFAULT_NL_EXCHANGE = new GvExchange("nlfund", "NL Fund");
	public static GvCategory CATEGORY_NL_FUND = new GvCategory("NL Fund", null);
	public static GvCategory CATEGORY_NL_ASSET_MANAGER = new GvCategory("NL Asset Manager", CATEGORY_NL_FUND);

	public static GvExchange DEFAULT_FR_EXCHANGE = new GvExchange("frfund", "FR Fund");
	public static GvCategory CATEGORY_FR_FUND = new GvCategory("FR Fund", null);
	public static GvCategory CATEGORY_FR_ASSET_MANAGER = new GvCategory("FR Asset Manager", CATEGORY_FR_FUND);

	public static GvExchange DEFAULT_SE_EXCHANGE = new GvExchange("sefund", "SE Fund");
	public static GvCategory CATEGORY_SE_FUND = new GvCategory("SE Fund", null);
	public static GvCategory CATEGORY_SE_ASSET_MANAGER = new GvCategory("SE Asset Manager", CATEGORY_SE_FUND);

	public static GvExchange DEFAULT_FI_EXCHANGE = new GvExchange("fifund", "FI Fund");
	public static GvCategory CATEGORY_FI_FUND = new GvCategory("FI Fund", null);
	public static GvCategory CATEGORY_FI_ASSET_MANAGER = new GvCategory("FI Asset Manager", CATEGORY_FI_FUND);

	public static GvExchange DEFAULT_IT_EXCHANGE = new GvExchange("itfund", "IT Fund");
	public static GvCategory CATEGORY_IT_FUND = new GvCategory("IT Fund", null);
	public static GvCategory CATEGORY_IT_ASSET_MANAGER = new GvCategory("IT Asset Manager", CATEGORY_IT_FUND);

	public static GvExchange DEFAULT_NO_EXCHANGE = new GvExchange("nofund", "NO Fund");
	public static GvCategory CATEGORY_NO_FUND = new GvCategory("NO Fund", null);
	public static GvCategory CATEGORY_NO_ASSET_MANAGER = new GvCategory("NO Asset Manager", CATEGORY_NO_FUND);

	/**
	 * Every exchange id in this class is distinct, and so is every top-level fund label.
	 */
	public static GvExchange DEFAULT_DE_EXCHANGE = new GvExchange("defund", "DE Fund");
	public static GvCategory CATEGORY_DE_FUND = new GvCategory("DE Fund", null);
	public static GvCategory CATEGORY_DE_ASSET_MANAGER = new GvCategory("DE Asset Manager", CATEGORY_DE_FUND);
}
