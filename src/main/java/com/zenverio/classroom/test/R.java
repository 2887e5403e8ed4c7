package com.zenverio.classroom.test;

public final class R {
    private R() {}
}
