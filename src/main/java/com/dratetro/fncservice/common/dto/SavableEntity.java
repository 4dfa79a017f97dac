package com.dratetro.fncservice.common.dto;

/**
 * Implemented by objects that persist themselves when saveEntityToDB is called.
 */
public interface SavableEntity {
    /**
     * Saves this entity to the database.
     */
    void saveEntityToDB();
}
