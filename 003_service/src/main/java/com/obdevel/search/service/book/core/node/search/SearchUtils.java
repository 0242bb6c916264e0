/*
 * Declares an empty public class with no fields or methods.
 */
package com.obdevel.search.service.book.core.node.search;

public class SearchUtils {
}
