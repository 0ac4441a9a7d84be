/*
 * A plain holder whose public fields Gson turns into the JSON body of the modify-car request.
 */
package com.ixberen.hud.bean;

/** Body of the modify-car request. */
public class ModifyCarPost {
    public int carid, typeId;
    public String licensePlateHeader, licensePlateEnd, name2;

    /**
     * Takes typeId after the two plate parts, not beside carid as the fields are declared.
     */
    public ModifyCarPost(int carid, String licensePlateHeader, String licensePlateEnd, int typeId, String name2) {
        this.carid = carid;
        this.licensePlateHeader = licensePlateHeader;
        this.licensePlateEnd = licensePlateEnd;
        this.typeId = typeId;
        this.name2 = name2;
    }
}
