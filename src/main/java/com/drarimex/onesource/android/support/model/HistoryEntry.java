package com.drarimex.onesource.android.support.model;

import d.b.a.d.e_2;

@d.b.a.i.a_2
public class HistoryEntry {

    @e_2
    private String title;

    @e_2
    private Long timestamp;

    @e_2(id = true)
    private String recordId;

    @Override
    public String toString() {
        return title + " " + timestamp + " " + recordId;
    }
}
