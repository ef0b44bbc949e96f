/*
 * One page setting of a print job: print count, label width and label height, kept as strings from
 * the FPrintCount, FWidth and FHeight keys.
 */
package com.melrilia.uniplugin_blue;

import com.alibaba.fastjson.annotation.JSONField;

public class BluePrintPage {
	@JSONField(name = "FPrintCount")
	private String printCount; //打印张数
	@JSONField(name = "FWidth")
	private String width; //页面标签宽度
	@JSONField(name = "FHeight")
	private String height; //页面标签高度

  public String getPrintCount() {
  	return printCount;
  }

  public String getWidth() {
  	return width;
  }

  public String getHeight() {
  	return height;
  }

	public void setPrintCount(String printCount) {
		this.printCount = printCount;
	}
	public void setWidth(String width) {
		this.width = width;
	}
	public void setHeight(String height) {
		this.height = height;
	}
}
