/*
 * Contract for an expansion-file backend: initialise, check for expansion files, dispose.
 */
package com.hg.framework;

public interface ExpansionFileBackend {

    public void init();

    public void checkForExpansionFiles();

    public void dispose();
}
