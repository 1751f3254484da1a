package com.bw.jni.entity;

import java.util.List;

/**
 * This interface is used to perform operations on multiple entity classes with the same suffix.
 *
 * @param <T> entity class type
 */
public interface IListKernel<T> {

    /**
     * Add entity classes
     *
     * @param item Entity classes
     */
    public void add(T item);

    /**
     * Delete entity classes
     *
     * @param item Entity classes
     * @return <code>0</code> delete success, <code>-1</code> delete fail
     */
    public int delete(T item);

    /**
     * Find all entity classes
     *
     * @return All entity classes that are found
     */
    public List<T> all();

    /**
     * Modification entity class
     *
     * @param item Entity classes
     * @return <code>0</code> update success, <code>-1</code> update fail
     */
    public int updata(T item);

    /**
     * Assemble the entity class as a byte array list
     *
     * @return byte array
     */
    public byte[] build();

    /**
     * Parsing the incoming string
     *
     * @param data Character array to be parsed
     * @return List of entity classes parsed by the entity class
     */
    public List<T> parser(String data);

    /**
     * Clear an array
     */
    public void clear();

}
