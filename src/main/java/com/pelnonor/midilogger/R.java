package com.pelnonor.midilogger;

public final class R {
    private R() {
    }
}
