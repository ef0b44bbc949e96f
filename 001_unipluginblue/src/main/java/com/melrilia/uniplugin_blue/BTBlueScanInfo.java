/*
 * Holds the settings for one antenna inventory run over Bluetooth: a scan cycle in milliseconds, a
 * flag for reading tag memory, a frequency value and an on/off flag for each of four antennas.
 * BTBlueTooth.scanBlueTooth reads every field through the getters and copies the values into its
 * own state before starting the timer. The constructor with arguments cleans up its inputs, but
 * the setters store values exactly as given.
 */
package com.melrilia.uniplugin_blue;

/**
 * 用于设置蓝牙连接的天线扫描所需要的属性
 */
public class BTBlueScanInfo {
    /**
     * 扫描周期
     */
    private int scanCycle;
    /**
     * 标签内存扫描
     * 0：不读取标签内存
     * 1：读取标签内存
     */
    private int tidReadFlag;
    /**
     * 扫描频率
     */
    private int scanFrequency;
    /**
     * 天线1是否参与扫描
     * 0：不扫描
     * 1：扫描
     */
    private int aerial1Flag;
    /**
     * 天线2是否参与扫描
     * 0：不扫描
     * 1：扫描
     */
    private int aerial2Flag;
    /**
     * 天线3是否参与扫描
     * 0：不扫描
     * 1：扫描
     */
    private int aerial3Flag;
    /**
     * 天线4是否参与扫描
     * 0：不扫描
     * 1：扫描
     */
    private int aerial4Flag;

    /**
     * Defaults are a 3000 ms cycle, tag memory read on, frequency value 4 and all four antennas
     * on. BTBlueTooth.executeTask rewrites a frequency value of 4 to 255 before passing it to the
     * reader.
     */
    public BTBlueScanInfo() {
        this.scanCycle = 3000;
        this.tidReadFlag = 1;
        this.scanFrequency = 4;
        this.aerial1Flag = 1;
        this.aerial2Flag = 1;
        this.aerial3Flag = 1;
        this.aerial4Flag = 1;
    }

    /**
     * Raises scanCycle to at least 1000, so 500 becomes 1000 while 2500 stays 2500. Any flag other
     * than 0 or 1 becomes 1, so aerial3Flag 7 turns antenna 3 on.
     */
    public BTBlueScanInfo(int scanCycle, int tidReadFlag, int scanFrequency, int aerial1Flag, int aerial2Flag, int aerial3Flag, int aerial4Flag) {
        if (scanCycle < 1000) {
            this.scanCycle = 1000;
        } else {
            this.scanCycle = scanCycle;
        }
        if (tidReadFlag == 1 || tidReadFlag == 0) {
            this.tidReadFlag = tidReadFlag;
        } else {
            this.tidReadFlag = 1;
        }
        if (this.scanFrequency == 1 || this.scanFrequency == 0) {
            this.scanFrequency = scanFrequency;
        } else {
            this.scanFrequency = 1;
        }
        if (aerial1Flag == 1 || aerial1Flag == 0) {
            this.aerial1Flag = aerial1Flag;
        } else {
            this.aerial1Flag = 1;
        }
        if (aerial2Flag == 1 || aerial2Flag == 0) {
            this.aerial2Flag = aerial2Flag;
        } else {
            this.aerial2Flag = 1;
        }
        if (aerial3Flag == 1 || aerial3Flag == 0) {
            this.aerial3Flag = aerial3Flag;
        } else {
            this.aerial3Flag = 1;
        }
        if (aerial4Flag == 1 || aerial4Flag == 0) {
            this.aerial4Flag = aerial4Flag;
        } else {
            this.aerial4Flag = 1;
        }
    }

    public int getScanCycle() {
        return scanCycle;
    }

    /**
     * Unlike the constructor, this does not enforce the 1000 ms minimum, so a value such as 200
     * reaches the timer period unchanged.
     */
    public void setScanCycle(int scanCycle) {
        this.scanCycle = scanCycle;
    }

    public int getTidReadFlag() {
        return tidReadFlag;
    }

    public void setTidReadFlag(int tidReadFlag) {
        this.tidReadFlag = tidReadFlag;
    }

    public int getScanFrequency() {
        return scanFrequency;
    }

    public void setScanFrequency(int scanFrequency) {
        this.scanFrequency = scanFrequency;
    }

    public int getAerial1Flag() {
        return aerial1Flag;
    }

    /**
     * scanBlueTooth turns an antenna on only when its flag is exactly 1, so any other stored value
     * turns that antenna off.
     */
    public void setAerial1Flag(int aerial1Flag) {
        this.aerial1Flag = aerial1Flag;
    }

    public int getAerial2Flag() {
        return aerial2Flag;
    }

    public void setAerial2Flag(int aerial2Flag) {
        this.aerial2Flag = aerial2Flag;
    }

    public int getAerial3Flag() {
        return aerial3Flag;
    }

    public void setAerial3Flag(int aerial3Flag) {
        this.aerial3Flag = aerial3Flag;
    }

    public int getAerial4Flag() {
        return aerial4Flag;
    }

    public void setAerial4Flag(int aerial4Flag) {
        this.aerial4Flag = aerial4Flag;
    }
}
