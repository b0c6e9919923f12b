package uk.co.galnorio.thermalib;

import java.util.UUID;

/**
 * Describes a characteristic a protocol uses: where it lives and which operations it supports.
 * The feature values are bit flags and can be combined, e.g. READ | NOTIFY.
 */
class CharacteristicDefinition {

    static final int FLAG_READ = 1;
    static final int FLAG_WRITE = 2;
    static final int FLAG_NOTIFY = 4;
    static final int FLAG_INDICATE = 8;

    static final int READ = FLAG_READ;
    static final int WRITE = FLAG_WRITE;
    static final int NOTIFY = FLAG_NOTIFY;

    private final String description;
    private final UUID serviceUuid;
    private final UUID characteristicUuid;
    private final int features;

    CharacteristicDefinition(String description, UUID serviceUuid, UUID characteristicUuid, int features) {
        this.description = description;
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
        this.features = features;
    }

    String getDescription() {
        return description;
    }

    UUID getServiceUuid() {
        return serviceUuid;
    }

    UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    int getFeatures() {
        return features;
    }

    @Override
    public String toString() {
        return "CharacteristicDefinition{" + description + ", service=" + serviceUuid + ", characteristic=" + characteristicUuid + ", features=" + features + '}';
    }
}
