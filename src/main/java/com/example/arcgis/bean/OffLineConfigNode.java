/*
 * Describes one offline map layer: its id, description, local path, type, version, file size,
 * layer type, an alpha value, and flags for selection, tile package and need. compareTo orders
 * nodes by the order field with larger values first, so Collections.sort on a list of these puts
 * the highest order at the front. Every field starts out null, false or zero until a setter runs.
 */
package com.example.arcgis.bean;

public class OffLineConfigNode implements Comparable<OffLineConfigNode> {

	private String NODEID;
	private String explain;
	private String localUrl;

	private boolean bChecked;
	private String type;
	private float alphas;
	private Integer Version;
	private String FileSize;
	private String LayerType;
	private Integer order;
	private Boolean istpk;

	private Boolean isneed;

	public String getNODEID() {
		return NODEID;
	}

	public void setNODEID(String nODEID) {
		NODEID = nODEID;
	}

	public String getExplain() {
		return explain;
	}

	public void setExplain(String explain) {
		this.explain = explain;
	}

	public String getLocalUrl() {
		return localUrl;
	}

	public void setLocalUrl(String localUrl) {
		this.localUrl = localUrl;
	}

	public boolean isbChecked() {
		return bChecked;
	}

	public void setbChecked(boolean bChecked) {
		this.bChecked = bChecked;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Integer getVersion() {
		return Version;
	}

	/**
	 * Autoboxes the int; the Integer overload further down also accepts null.
	 */
	public void setVersion(int version) {
		this.Version = version;
	}

	public String getFileSize() {
		return FileSize;
	}

	public void setFileSize(String fileSize) {
		FileSize = fileSize;
	}

	public float getAlphas() {
		return alphas;
	}

	public void setAlphas(float alphas) {
		this.alphas = alphas;
	}

	public String getLayerType() {
		return LayerType;
	}

	public void setLayerType(String layerType) {
		LayerType = layerType;
	}

	public void setVersion(Integer version) {
		Version = version;
	}

	public Integer getOrder() {
		return order;
	}

	public void setOrder(Integer order) {
		this.order = order;
	}

	public Boolean getIstpk() {
		return istpk;
	}

	public void setIstpk(Boolean istpk) {
		this.istpk = istpk;
	}

	public Boolean getIsneed() {
		return isneed;
	}

	public void setIsneed(Boolean isneed) {
		this.isneed = isneed;
	}

	// Sorts by order, descending
	@Override
	public int compareTo(OffLineConfigNode cgNode) {
		// Unboxing throws NullPointerException if either order is null, so every node in a sorted
		// list needs an order.
		int ownOrder = this.order ;
		int otherOrder = cgNode.getOrder();
		int result;
		// Example: this order 2 and other order 5 give 1, placing this node after the other.
		if (otherOrder > ownOrder) {
			result = 1;
		} else if (otherOrder == ownOrder) {
			result = 0;
		} else {
			result = -1;
		}
		return result;
	}

}
