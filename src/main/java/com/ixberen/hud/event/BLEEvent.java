/*
 * A mutable message: the constructor fixes its kind, and the setters fill only what that kind
 * needs. Every other field stays zero, false or null, and receivers should not read it.
 */
package com.ixberen.hud.event;

import com.ixberen.hud.bean.BLEDeviceInfo;
import com.ixberen.hud.deviceparse.ReceiveInfo;

import java.util.List;

/**
 * EventBus event between MainService and the screens; type says what it carries.
 */
public class BLEEvent {
    /**
     * The only field set at construction; receivers check it before reading the others.
     */
    private final int type;
    private boolean status;
    private int sn, model, bind_status;
    private String mac;
    /**
     * Holds the whole parsed frame, so a receiver reads status, report or setting from it
     * according to its type.
     */
    private ReceiveInfo receiveInfo;
    /**
     * Kept apart from receiveInfo, because a GNSS state can come from the relay's JSON without any
     * parsed frame.
     */
    private ReceiveInfo.GNSS gnss;
    private BLEDeviceInfo bleDeviceInfo;
    private List<BLEDeviceInfo> scanResult;

    public BLEEvent(int type) {
        this.type = type;
    }

    /**
     * For kinds whose only content is a yes/no outcome.
     */
    public BLEEvent(int type, boolean status) {
        this.type = type;
        this.status = status;
    }

    public int getType() { return type; }
    public boolean isStatus() { return status; }
    public int getSn() { return sn; }
    public void setSn(int sn) { this.sn = sn; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public int getModel() { return model; }
    public void setModel(int model) { this.model = model; }
    public int getBind_status() { return bind_status; }
    public void setBind_status(int bind_status) { this.bind_status = bind_status; }
    public ReceiveInfo getReceiveInfo() { return receiveInfo; }
    public void setReceiveInfo(ReceiveInfo receiveInfo) { this.receiveInfo = receiveInfo; }
    public ReceiveInfo.GNSS getGnss() { return gnss; }
    public void setGnss(ReceiveInfo.GNSS gnss) { this.gnss = gnss; }
    public BLEDeviceInfo getBleDeviceInfo() { return bleDeviceInfo; }
    public void setBleDeviceInfo(BLEDeviceInfo bleDeviceInfo) { this.bleDeviceInfo = bleDeviceInfo; }
    public void setScanResult(List<BLEDeviceInfo> scanResult) { this.scanResult = scanResult; }
}
