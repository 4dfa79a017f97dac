package com.dratetro.fncservice.dao.entitie;

/**
 * Stored form of a MyAvid account, as MyAvidAccountDao passes it. No caller reads or writes a
 * field of it yet, so it carries none.
 */
public class MyAvidAccountEntity {
}
