/*
 * Plain holder of four barcode strings, filled by the full constructor or left null by the empty
 * one.
 */
package com.melrilia.uniplugin_blue;

public class BarcodeInfo {
	public String barcodeNO;//条码编号
	public String qty;//条码数量
	public String mCode;//物料代码
	public String mName;//物料名称
	public BarcodeInfo(String barcodeNO,String qty,String mCode,String mName){
		this.barcodeNO=barcodeNO;
		this.qty=qty;
		this.mCode=mCode;
		this.mName=mName;
	}
	public BarcodeInfo(){

	}
}
