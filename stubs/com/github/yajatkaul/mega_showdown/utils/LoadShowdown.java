// Stand-in for mega_showdown's LoadShowdown: not that mod's code. Like it, load() writes its
// simulator files over ./showdown, which undoes an earlier patch.
package com.github.yajatkaul.mega_showdown.utils;

import com.cobblemon.mod.common.battles.runner.graal.GraalShowdownUnbundler;

public class LoadShowdown {
    public void load() {
        GraalShowdownUnbundler.copySimulator();
    }
}
