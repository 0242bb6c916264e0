package com.obdevel.dev.util.lang;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

/**
 * A list consumed in batches: each getBatch removes and returns the next elements.
 */
public class BatchLinkedList<E> extends LinkedList<E> {

    private static final long serialVersionUID = 1L;

    public BatchLinkedList(Collection<? extends E> items) {
        super(items);
    }

    public List<E> getBatch(int size) {
        List<E> batch = new ArrayList<E>();
        while (batch.size() < size && !isEmpty()) {
            batch.add(removeFirst());
        }
        return batch;
    }
}
