/*
 * Top-level object of a print job: the ODKTable1 key fills printSet with BluePrintPage entries,
 * and ODKTable2 fills printInfo with BluePrintInfo elements.
 */
package com.melrilia.uniplugin_blue;

import com.alibaba.fastjson.annotation.JSONField;

import java.util.List;

public class BluePrintRoot {
	@JSONField(name = "ODKTable1")
	private List<BluePrintPage> printSet;
	@JSONField(name = "ODKTable2")
	private List<BluePrintInfo> printInfo;

	public List<BluePrintPage> getPrintSet() {
		return printSet;
	}

	public List<BluePrintInfo> getPrintInfo() {
		return printInfo;
	}

	public void setPrintSet(List<BluePrintPage> printSet) {
		this.printSet = printSet;
	}

	public void setPrintInfo(List<BluePrintInfo> printInfo) {
		this.printInfo = printInfo;
	}

}
