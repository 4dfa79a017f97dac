package com.installshield.USFileSync;

import java.util.zip.ZipEntry;

public class USZipEntry extends ZipEntry {

	/**
	 * Constructor for USZipEntry.
	 * @param info
	 */
	public USZipEntry(ZipEntry info) {
		super(info);
	}

	public USZipEntry(String name) {
		super(name);
	}

	public void setIndex(int i) {
		index = i;

	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	private int offset;

	/**
	 * Returns the offset.
	 * @return int
	 */
	public int getOffset() {
		return offset;
	}

	/**
	 * Returns the index.
	 * @return int
	 */
	public int getIndex() {
		return index;
	}

	// position of the entry in the remote archive's central directory
	private int index;

}
