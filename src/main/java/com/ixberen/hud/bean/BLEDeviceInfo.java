/*
 * A mutable holder with no checks: each field is null or 0 until its setter runs, and the setters
 * store values exactly as given.
 */
package com.ixberen.hud.bean;

import java.util.UUID;

/**
 * A HUD's BLE link: name, MAC, sn and the GATT service / write / read characteristics in use.
 */
public class BLEDeviceInfo {
    private String name, mac;
    private int sn;
    /**
     * The write and read UUIDs are separate fields, so they may name different characteristics of
     * the service.
     */
    private UUID serviceUUID, writeCharacterUUID, readCharacterUUID;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public int getSn() { return sn; }
    public void setSn(int sn) { this.sn = sn; }
    public UUID getServiceUUID() { return serviceUUID; }
    public void setServiceUUID(UUID serviceUUID) { this.serviceUUID = serviceUUID; }
    public UUID getWriteCharacterUUID() { return writeCharacterUUID; }
    public void setWriteCharacterUUID(UUID uuid) { this.writeCharacterUUID = uuid; }
    public UUID getReadCharacterUUID() { return readCharacterUUID; }
    public void setReadCharacterUUID(UUID uuid) { this.readCharacterUUID = uuid; }
}
