package com.fennolio.fundapter.interfaces;

import java.util.ArrayList;

/**
 * Interface for dealing with filtering
 *
 * @param <T> The object that is going to be filtered
 */
public interface FunDapterFilter<T> {

    /**
     * Once implemented, it'll try to find objects that contains the filter and return them
     *
     * @param filter The filter to apply
     * @param items  The items to filter
     * @return An {@link java.util.ArrayList} containing {@link T}
     */
    public ArrayList<T> filter(String filter, ArrayList<T> items);

}
