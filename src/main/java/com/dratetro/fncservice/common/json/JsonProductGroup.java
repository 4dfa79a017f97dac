package com.dratetro.fncservice.common.json;

/**
 * One group entry of the product list JSON. Gson fills fields by name, and a missing "addition"
 * key reads as false.
 */
public class JsonProductGroup {

    /**
     * If product inside of json file is added to previous it is set to true.
     */
    private boolean addition;

    /**
     * Group name.
     */
    private String name;

    /**
     * Sets addition flag.
     * @param addition addition flag.
     */
    public void setAddition(boolean addition) {this.addition = addition;}

    /**
     * Sets group name.
     * @param name group name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets addition flag.
     * @return addition flag.
     */
    public boolean isAddition() {return addition;}

    /**
     * Gets group name.
     * @return group name.
     */
    public String getName() {
        return name;
    }
}
