// Stand-in for Cobblemon's main object: not Cobblemon's code, only its logger.
package com.cobblemon.mod.common;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Cobblemon {
    public static final Logger LOGGER = LoggerFactory.getLogger("Cobblemon");

    private Cobblemon() {}
}
