/*
 * Stand-in for the maker's client view framework: the constants of its web layer (none are read).
 */
package com.adventnet.client.util.web;

public interface WebConstants {
}
