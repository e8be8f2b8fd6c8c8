package com.daltavo.corekmputils

/**
 * Controller class can be implemented to control work of a data source.
 * Call start() to begin the work
 * and
 * you call stop() to stop it.
 * */
public interface Controller {
    /**
     * Start work of this controller
     * */
    public fun start()

    /**
     * Stop work of this controller
     * */
    public fun stop()
}
