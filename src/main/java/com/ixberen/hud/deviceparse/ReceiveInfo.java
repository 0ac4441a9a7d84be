package com.ixberen.hud.deviceparse;

/**
 * One parsed device frame (see {@link Tool}): type 1 status reply, 2 report, 6 settings, 17 GNSS.
 */
public class ReceiveInfo {
    int type;
    Header header = new Header();
    Status status;
    Report report;
    /** Type 6 only: the device's whole setting. */
    Status.Setting setting;
    GNSS gnss;

    public int getType() { return type; }
    public Header getHeader() { return header; }
    public Status getStatus() { return status; }
    public Report getReport() { return report; }
    public Status.Setting getSetting() { return setting; }
    public GNSS getGnss() { return gnss; }

    public static class Header {
        int sn, model;

        public int getSn() { return sn; }
        public int getModel() { return model; }
        public boolean isNotG9() { return model == Tool.MODEL_CC || model == Tool.MODEL_G9PRO; }
    }

    /** A type 1 reply: 0x13 priority, 0x20 scan + models, 0x31 OBD parameters, carried in setting. */
    public static class Status {
        int type;
        Setting setting = new Setting();

        public int getType() { return type; }
        public Setting getSetting() { return setting; }

        /** A device's settings, cached per sn as JSON. */
        public static class Setting {
            private int priority, compass;
            private String models = "0000000000000000";
            private SubDeviceSetting subDeviceSetting = new SubDeviceSetting();

            public int getPriority() { return priority; }
            public void setPriority(int priority) { this.priority = priority; }
            public int getCompass() { return compass; }
            public void setCompass(int compass) { this.compass = compass; }
            public String getModels() { return models; }
            public void setModels(String models) { this.models = models; }
            public SubDeviceSetting getSubDeviceSetting() { return subDeviceSetting; }
            public void setSubDeviceSetting(SubDeviceSetting s) { this.subDeviceSetting = s; }
        }

        /** The OBD box: scan (function on), dataValid (box sends data), its parameters. */
        public static class SubDeviceSetting {
            private int scan, dataValid, speedOffset1;
            private float displacement, gasolineDensity;

            public int getScan() { return scan; }
            public void setScan(int scan) { this.scan = scan; }
            public int getDataValid() { return dataValid; }
            public void setDataValid(int dataValid) { this.dataValid = dataValid; }
            public int getSpeedOffset1() { return speedOffset1; }
            public void setSpeedOffset1(int speedOffset1) { this.speedOffset1 = speedOffset1; }
            public float getDisplacement() { return displacement; }
            public void setDisplacement(float displacement) { this.displacement = displacement; }
            public float getGasolineDensity() { return gasolineDensity; }
            public void setGasolineDensity(float gasolineDensity) { this.gasolineDensity = gasolineDensity; }
        }
    }

    /** A type 2 report: speed km/h, rpm, coolant C, voltage V, fuel consumption L/h. */
    public static class Report {
        int dataValid, speed, rpm, coolantTemp;
        float voltage, fuelConsumption;

        public int getDataValid() { return dataValid; }
        public int getSpeed() { return speed; }
        public int getRpm() { return rpm; }
        public int getCoolantTemp() { return coolantTemp; }
        public float getVoltage() { return voltage; }
        public float getFuelConsumption() { return fuelConsumption; }
    }

    /** GNSS state of a device: from a type 17 frame or the relay's JSON {"SN":.., "active":..}. */
    public static class GNSS {
        int SN, sn, active;

        public int getSN() { return SN; }
        public int getsn() { return sn; }
        public void setsn(int sn) { this.sn = sn; }
        public int getActive() { return active; }
    }
}
