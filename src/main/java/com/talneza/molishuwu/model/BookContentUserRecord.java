package com.talneza.molishuwu.model;

/**
 * A downloadable pack of a user's recordings for one text.
 */
public class BookContentUserRecord {
	/** 记录ID */
	private String id;
	/** 资源包路径 */
	private String packPath;
	/** 版本 */
	private int version;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPackPath() {
		return packPath;
	}

	public void setPackPath(String packPath) {
		this.packPath = packPath;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}
}
