package org.maplibre.maplibre_native;

public final class R {
    private R() {
    }
}
