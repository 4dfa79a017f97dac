/*
 * Checked exception that doubles as a JAXB-mapped error record, with each getter bound to an XML
 * element named by the constants below. It holds a category and subcategory, plus an id and a
 * description for the error reported by the server and for an internal one. The category pair is
 * stored only when the subtype belongs to the type.
 */
package com.dratetro.upstream.service.impl;

import javax.xml.bind.annotation.XmlElement;

public class AppManError extends Exception {
	// XML element names for the error data
	private final String ERROR_TYPE_COLUMN = "error_type";
	private final String ERROR_SUBTYPE_COLUMN = "error_subtype";
	private final String ERROR_ID_FROM_SERVER = "error_server_id";
	private final String ERROR_DESCRIPTION_FROM_SERVER = "error_server_description";
	private final String ERROR_ID_FROM_HELPER = "error_internal_id";
	private final String ERROR_DESCRIPTION_FROM_HELPER = "error_internal_description";

	// Member fields
	private ErrorType errorType;
	private ErrorSubtype errorSubtype;
	private String errorServerId;
	private String errorServerDesc;
	private String errorInternalId;
	private String errorInternalDescription;

	/**
	 * Leaves every field null until the setters fill them in.
	 */
	public AppManError() {
		// Empty constructor for JAXB
	}

	/**
	 * Stores the pair only when the subtype's name contains the type's name, e.g. ENDPOINTS_ERROR
	 * with ENDPOINTS_ERROR_AUTH. A mismatched pair such as LOGIN_ERROR with ENDPOINTS_ERROR_AUTH
	 * leaves both fields null. A null type or subtype throws NullPointerException.
	 */
	public AppManError(final ErrorType type, final ErrorSubtype subType)
			throws IllegalArgumentException {
		if (type.doesSubtypeMatch(subType)) {
			this.errorType = type;
			this.errorSubtype = subType;
		}
	}

	/**
	 * Same containment check as the constructor, but a mismatch keeps whatever pair was stored
	 * before instead of clearing it.
	 */
	public void setErrorTypeAndSubtype(final ErrorType type,
			final ErrorSubtype subtype) {
		if (type.doesSubtypeMatch(subtype)) {
			this.errorType = type;
			this.errorSubtype = subtype;
		}
	}

	@XmlElement(name = ERROR_TYPE_COLUMN)
	public ErrorType getErrorType() {
		return errorType;
	}

	@XmlElement(name = ERROR_SUBTYPE_COLUMN)
	public ErrorSubtype getErrorSubtype() {
		return errorSubtype;
	}

	@XmlElement(name = ERROR_ID_FROM_SERVER)
	public String getErrorServerId() {
		return errorServerId;
	}

	/**
	 * The id and description setters are independent of the type pair and apply no checks.
	 */
	public void setErrorServerId(final String errorServerId) {
		this.errorServerId = errorServerId;
	}

	@XmlElement(name = ERROR_DESCRIPTION_FROM_SERVER)
	public String getErrorServerDesc() {
		return errorServerDesc;
	}

	public void setErrorServerDesc(final String errorServerDesc) {
		this.errorServerDesc = errorServerDesc;
	}

	@XmlElement(name = ERROR_ID_FROM_HELPER)
	public String getErrorInternalId() {
		return errorInternalId;
	}

	public void setErrorInternalId(final String errorInternalId) {
		this.errorInternalId = errorInternalId;
	}

	@XmlElement(name = ERROR_DESCRIPTION_FROM_HELPER)
	public String getErrorInternalDescription() {
		return errorInternalDescription;
	}

	public void setErrorInternalDescription(
			final String errorInternalDescription) {
		this.errorInternalDescription = errorInternalDescription;
	}

}
