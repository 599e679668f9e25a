package com.adventnet.passtrix.client.controller.pmpcontroller;

/**
 * The SQL views shown by the Ember client with its filters; they resolve their variables as the
 * other SQL views do.
 */
public class PMPEmberFilterSqlViewController extends PMPSqlViewController {
}
