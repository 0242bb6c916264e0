/*
 * Declares one callback that takes a single item record keyed by field name.
 */
package com.obdevel.search.service.book.core.index;

import java.util.Map;

public interface IItemConsumer {
    public abstract void work(final Map<String, Object> record);
}
