/*
 * An immutable carrier of one chosen car type, one CarType for each of the three tiers that
 * carTypes walks.
 */
package com.ixberen.hud.event;

import com.ixberen.hud.bean.CarType;

/** The car type picked in CarList1Activity: brand, series and model. */
public class CarTypeEvent {
    /**
     * child2 is the deepest tier, a model under the series held in child.
     */
    private final CarType parent, child, child2;

    public CarTypeEvent(CarType parent, CarType child, CarType child2) {
        this.parent = parent;
        this.child = child;
        this.child2 = child2;
    }

    public CarType getParent() {
        return parent;
    }

    public CarType getChild() {
        return child;
    }

    public CarType getChild2() {
        return child2;
    }
}
