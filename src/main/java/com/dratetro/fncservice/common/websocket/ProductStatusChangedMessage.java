/*
 * Flat holder of one product's status: its name, an fncVersion string, SKU, PID and MID
 * identifiers, a status string and an integer progress.
 */
package com.dratetro.fncservice.common.websocket;

public class ProductStatusChangedMessage {
	private String productName;
	private String fncVersion;
	private String SKU;
	private String PID;
	private String MID;
	private String status;
	/**
	 * Primitive int, so progress reads 0 until set; no range is enforced.
	 */
	private int progress;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getFncVersion() {
		return fncVersion;
	}

	public void setFncVersion(String fncVersion) {
		this.fncVersion = fncVersion;
	}

	public String getSKU() {
		return SKU;
	}

	/**
	 * The setters for the upper-case fields assign them without this, which works because the
	 * parameter names differ in case.
	 */
	public void setSKU(String sKU) {
		SKU = sKU;
	}

	public String getPID() {
		return PID;
	}

	public void setPID(String pID) {
		PID = pID;
	}

	public String getMID() {
		return MID;
	}

	public void setMID(String mID) {
		MID = mID;
	}
	

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public int getProgress() {
		return progress;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}
}
