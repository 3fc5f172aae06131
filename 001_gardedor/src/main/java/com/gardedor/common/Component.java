/*
 * Gives each component a fixed 64-bit id and a description, both held in public final fields that
 * callers read directly.
 */
package com.gardedor.common;

public enum Component {

    MANAGER(21745377565164882L, "Manager"),
    DATABASE(4918304907326477125L, "Database"),
    AGENT(280368598612L, "Agent"), 
    UI(6145517161449606740L, "Ui")
    ;
    
    public final long id;
    public final String desc;
    
    private Component(long v, String desc) {
        this.id = v;
        this.desc = desc;
    }
    
}
