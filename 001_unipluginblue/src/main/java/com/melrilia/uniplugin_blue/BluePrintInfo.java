/*
 * Describes one element of a print job, with every value kept as a string. fastjson binds each
 * field to the JSON key named in its @JSONField, such as FEntryID for entryID, and BluePrintRoot
 * holds a list of these. Values such as rotation and widths are stored unparsed, so callers must
 * convert them before use.
 */
package com.melrilia.uniplugin_blue;

import com.alibaba.fastjson.annotation.JSONField;

public class BluePrintInfo {
	@JSONField(name = "FEntryID")
	private String entryID; //打印标签编号
	@JSONField(name = "FType")
	private String type; //打印机指令
	@JSONField(name = "FBindData")
	private String bindData; //打印数据
	/**
	 * xdata and ydata come from the FXdata and FYdata keys; being strings, they keep whatever text
	 * the JSON held.
	 */
	@JSONField(name = "FXdata")
	private String xdata;
	@JSONField(name = "FYdata")
	private String ydata;
	@JSONField(name = "FHeight")
	private String height;
	@JSONField(name = "FRotation")
	private String rotation; //旋转
	@JSONField(name = "FNarrow")
	private String narrow; //小码宽
	@JSONField(name = "FWide")
	private String wide; //大码宽
	@JSONField(name = "FXMultiplication")
	private String xMultiplication; //放大倍数X轴
	@JSONField(name = "FYMultiplication")
	private String yMultiplication; //放大倍数Y轴
	@JSONField(name = "FWidth")
	private String width;//宽度
	/**
	 * Read from the FMode key.
	 */
	@JSONField(name = "FMode")
	private String mode;
	/**
	 * Getters and setters only read and assign the field, with no checks or conversion.
	 */
	public String getEntryID() {
		return entryID;
	}
	public String getType() {
		return type;
	}

	public String getBindData() {
		return bindData;
	}
	public String getXdata() {
		return xdata;
	}
	public String getYdata() {
		return ydata;
	}

	public String getHeight() {
		return height;
	}
	public String getRotation() {
		return rotation;
	}
	public String getNarrow() {
		return narrow;
	}
	public String getWide() {
		return wide;
	}
	public String getxMultiplication() {
		return xMultiplication;
	}
	public String getyMultiplication() {
		return yMultiplication;
	}
	public String getWidth() {
		return width;
	}
	public String getMode() {
		return mode;
	}

	public void setEntryID(String entryID) {
		this.entryID = entryID;
	}
	public void setType(String type) {
		this.type = type;
	}
	public void setBindData(String bindData) {
		this.bindData = bindData;
	}
	public void setXdata(String xdata) {
		this.xdata = xdata;
	}
	public void setYdata(String ydata) {
		this.ydata = ydata;
	}
	public void setHeight(String height) {
		this.height = height;
	}
	public void setRotation(String rotation) {
		this.rotation = rotation;
	}
	public void setNarrow(String narrow) {
		this.narrow = narrow;
	}
	public void setWide(String wide) {
		this.wide = wide;
	}
	public void setxMultiplication(String xMultiplication) {
		this.xMultiplication = xMultiplication;
	}
	public void setyMultiplication(String yMultiplication) {
		this.yMultiplication = yMultiplication;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public void setMode(String mode) {
		this.mode = mode;
	}
}
