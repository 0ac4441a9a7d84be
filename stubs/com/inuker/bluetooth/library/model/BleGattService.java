// Stand-in for the BLE library's service model.
package com.inuker.bluetooth.library.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BleGattService {
    private final UUID uuid;
    private final List<BleGattCharacter> characters = new ArrayList<>();

    public BleGattService(BluetoothGattService s) {
        uuid = s.getUuid();
        // Only each characteristic's UUID is kept here; the library's characters also carry their
        // properties.
        for (BluetoothGattCharacteristic c : s.getCharacteristics()) {
            characters.add(new BleGattCharacter(c.getUuid()));
        }
    }

    public UUID getUUID() {
        return uuid;
    }

    public List<BleGattCharacter> getCharacters() {
        return characters;
    }
}
