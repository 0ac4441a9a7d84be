package com.ixberen.hud.bean;

import com.ixberen.hud.deviceparse.Tool;

import java.io.Serializable;

/** A car of the user and the HUD device installed in it (deviceInfo is null without a device). */
public class CarDeviceInfo implements Serializable {
    private CarInfo carInfo;
    private DeviceInfo deviceInfo;

    public CarInfo getCarInfo() {
        return carInfo;
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /** The device's sn, 0 without a device. */
    public int getSn() {
        return deviceInfo == null ? 0 : deviceInfo.sn;
    }

    private int model() {
        return deviceInfo == null ? 0 : deviceInfo.model;
    }

    public boolean isG9() {
        return model() == Tool.MODEL_G9;
    }

    /** CC or G9Pro; an unknown model is neither G9 nor not-G9. */
    public boolean isNotG9() {
        return isCC() || isG9Pro();
    }

    public boolean isCC() {
        return model() == Tool.MODEL_CC;
    }

    public boolean isG9Pro() {
        return model() == Tool.MODEL_G9PRO;
    }

    public static class CarInfo implements Serializable {
        private int carid;
        private TypeInfo typeInfo;

        public int getCarid() {
            return carid;
        }

        public TypeInfo getTypeInfo() {
            return typeInfo;
        }
    }

    public static class TypeInfo implements Serializable {
        private String licensePlateHeader, licensePlateEnd, name2;
        private int id;

        public String getLicensePlateHeader() {
            return licensePlateHeader;
        }

        public String getLicensePlateEnd() {
            return licensePlateEnd;
        }

        /** The type as "brand/series/model". */
        public String getName2() {
            return name2;
        }

        /** The car type (model) id. */
        public int getId() {
            return id;
        }
    }

    public static class DeviceInfo implements Serializable {
        private int sn, model;
        private String mac;

        public int getSn() {
            return sn;
        }

        public String getMac() {
            return mac;
        }
    }
}
