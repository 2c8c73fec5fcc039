package com.dorvira.common.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A row of the gv_quote table: the price of a fund on a date. The close
 * (net asset value) is the property cloze; open is not stored.
 */
public class GvQuote implements Serializable {

	private GvQuoteId id;

	private Date lastupdate;

	private Double open;

	private Double high;

	private Double low;

	private Double cloze;

	private Double volume;

	private Integer version;

	public GvQuoteId getId() {
		return id;
	}

	public void setId(GvQuoteId id) {
		this.id = id;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public Double getOpen() {
		return open;
	}

	public void setOpen(Double open) {
		this.open = open;
	}

	public Double getHigh() {
		return high;
	}

	public void setHigh(Double high) {
		this.high = high;
	}

	public Double getLow() {
		return low;
	}

	public void setLow(Double low) {
		this.low = low;
	}

	public Double getCloze() {
		return cloze;
	}

	public void setCloze(Double cloze) {
		this.cloze = cloze;
	}

	public Double getVolume() {
		return volume;
	}

	public void setVolume(Double volume) {
		this.volume = volume;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	/**
	 * @return true once the quote is stored.
	 */
	public boolean isInitialized() {
		return version != null;
	}

	/** Its fund and its date */
	public String toString() {
		return String.valueOf(id);
	}
}
