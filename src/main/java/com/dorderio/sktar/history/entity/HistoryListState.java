package com.dorderio.sktar.history.entity;

/**
 * The edit and share state of a history page.
 */
public class HistoryListState {
    /**
     * Public flags that callers set and read directly; both start false.
     */
    public boolean isEdit;
    public boolean isShare;
}
