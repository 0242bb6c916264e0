/*
 * Declares a public utility class that has no members.
 */
package com.obdevel.search.service.book.fresh.search;

public class SearchUtils {
}
