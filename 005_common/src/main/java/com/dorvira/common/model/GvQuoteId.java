/*
 * Identifies a quote by its fund and its date, with equality and hashing based on the fund's id
 * and the date's milliseconds, so ids can serve as keys of hashed collections.
 */
package com.dorvira.common.model;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The key of a quote: its fund and its date.
 */
public class GvQuoteId implements Serializable {

	private GvSymbol gvSymbol;

	private Date date;

	public GvSymbol getGvSymbol() {
		return gvSymbol;
	}

	public void setGvSymbol(GvSymbol gvSymbol) {
		this.gvSymbol = gvSymbol;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	private Integer symbolId() {
		return gvSymbol == null ? null : gvSymbol.getId();
	}

	public boolean equals(Object other) {
		if (!(other instanceof GvQuoteId)) {
			return false;
		}
		GvQuoteId that = (GvQuoteId) other;
		// Ids are compared as strings, so two funds without ids ("null") count as the same; dates
		// match when both are null or hold equal milliseconds.
		return String.valueOf(symbolId()).equals(String.valueOf(that.symbolId()))
				&& (date == null ? that.date == null : that.date != null && date.getTime() == that.date.getTime());
	}

	/** The fund's name and the date, as the UI shows them (GVCommonUIConstant.DEFAULT_DATE_FORMATTER) */
	public String toString() {
		return gvSymbol + " / " + (date == null ? "" : new SimpleDateFormat("dd/MM/yy").format(date));
	}

	public int hashCode() {
		// Uses the same parts as equals; the millisecond count is cut to its low 32 bits.
		return String.valueOf(symbolId()).hashCode() + (date == null ? 0 : (int) date.getTime());
	}
}
