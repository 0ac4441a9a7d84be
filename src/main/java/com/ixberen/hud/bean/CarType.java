package com.ixberen.hud.bean;

/** A car brand, series or model from the backend. */
public class CarType {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
