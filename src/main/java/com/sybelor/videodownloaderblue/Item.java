/*
 * Holds one list entry: a name, a data string, a date and a path. The single-boolean constructor
 * instead builds a placeholder row marking that loading is in progress.
 */
package com.sybelor.videodownloaderblue;

import java.util.Date;

public class Item {

    private String name;
    private String data;
    private Date date;
    private String path;
    /**
     * Stays false for entries made with the four-argument constructor.
     */
    private boolean isLoading;

    public Item(String name, String data, Date date, String path) {
        this.name = name;
        this.data = data;
        this.date = date;
        this.path = path;
    }

    /**
     * Leaves name, data, date and path null, so their getters return null for loading rows.
     */
    public Item(boolean isLoading) {
        this.isLoading =  isLoading;
    }

    public boolean getIsLoading() {
        return isLoading;
    }
    public String getName() {
        return name;
    }
    public String getData() {
        return data;
    }
    public Date getDate() {
        return date;
    }
    public String getPath() { return path; }

}
