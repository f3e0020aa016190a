package com.qualelix.sgengage.Utils;

/**
 * One entry of a drop-down list: the server's id and the name shown.
 */
public class MyList {
    public int id;
    public String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
