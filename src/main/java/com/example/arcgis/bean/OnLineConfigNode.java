/*
 * Holds one online map layer node's settings and its checked state. Only alphas and bChecked have
 * setters, and sorting a list of nodes orders them by the order field.
 */
package com.example.arcgis.bean;

/**
 * 在线图层节点（字段名与 SpecialDDData.Data 的键一致），按 order 升序排序
 */
public class OnLineConfigNode implements Comparable<OnLineConfigNode> {

	private String NodeName;
	private String NodeType;
	private String type;
	private String url;
	private String layertype;
	private Boolean isshowlayer;
	private Boolean istpk;
	private int order;
	private float alphas;
	private boolean issearchproperty;
	private String ReturnAttribute;
	private boolean bChecked;

	public String getNodeName() {
		return NodeName;
	}

	public String getNodeType() {
		return NodeType;
	}

	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getLayertype() {
		return layertype;
	}

	public Boolean getIsshowlayer() {
		return isshowlayer;
	}

	public boolean istpk() {
		// A null istpk reads as false, whereas getIsshowlayer passes a null through unchanged.
		return istpk != null && istpk;
	}

	public int getOrder() {
		return order;
	}

	public float getAlphas() {
		return alphas;
	}

	public void setAlphas(float alphas) {
		this.alphas = alphas;
	}

	public boolean getIssearchproperty() {
		return issearchproperty;
	}

	public String getReturnAttribute() {
		return ReturnAttribute;
	}

	public boolean getbChecked() {
		return bChecked;
	}

	public void setbChecked(boolean bChecked) {
		this.bChecked = bChecked;
	}

	@Override
	public int compareTo(OnLineConfigNode other) {
		// Ascending by order: orders 3, 1, 2 sort to 1, 2, 3. Integer.compare cannot overflow the
		// way subtracting the two values could, and equal orders compare as 0.
		return Integer.compare(order, other.order);
	}
}
