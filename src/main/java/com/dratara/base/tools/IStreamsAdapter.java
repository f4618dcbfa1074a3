package com.dratara.base.tools;

/**
 * What StreamListController asks of its adapter to page the station list.
 */
public interface IStreamsAdapter {
    /**
     * @return how many stations the adapter holds
     */
    public int getItemsCount();
}
